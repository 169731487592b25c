/*
 * Builds a current source from a part by reusing the voltage-signal representation: parsing checks
 * the model identifier, reads the waveform and numeric fields, and tests amplitude and offset
 * against a magnitude limit of 200.
 */
package at.melratec.rechenkern

import kotlin.math.abs

/** Stromquelle mit Signalverlauf. */
data class WBCurrentSignal(val function: WBVoltageSignal) {
  constructor(p: WBPart) : this(parse(p))

  val waveform get() = function.waveform

  companion object {
    const val model = "emp.current.waveform@1"

    val defaults: Map<String, Any> get() = WBKind.signalCurrent.defaults

    private fun parse(p: WBPart): WBVoltageSignal {
      wbCheck(p.model == model, "unknownModel", p.model)
      val waveform = WBVoltageSignal.parseWaveform(p)
      val amplitude = p.number("amplitude")
      val offset = p.number("offset")
      // The condition holds for magnitudes up to and including 200, so an offset of −200 satisfies
      // it and −200.1 does not.
      wbCheck(abs(amplitude) <= 200 && abs(offset) <= 200, "invalidParameter", "Signalstrom −200 bis +200 A")
      return WBVoltageSignal(waveform, amplitude, p.number("frequency"), p.number("phase"),
        offset, p.number("duty"), p.number("transitionTime"))
    }
  }
}
