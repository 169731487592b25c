/*
 * Per-event input currents and voltages keyed by string; the logic and timer maps default to
 * empty.
 */
package at.melratec.rechenkern

data class WBEventInputs(val currents: Map<String, Double>,
  val controls: Map<String, WBControlVoltages>,
  val logic: Map<String, WBLogicVoltages> = emptyMap(),
  val timer555: Map<String, WBTimer555Voltages> = emptyMap())
