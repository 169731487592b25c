/*
 * Models an amplifier's output as a smooth saturating function of input difference and supply, and
 * checks operating-region limits. The output is a jet seeded with unit derivatives for difference
 * and supply, and its parameters are read from the part at construction.
 */
package at.melratec.rechenkern

import kotlin.math.abs

class WBAmplifierEquation(part: WBPart) {
    val gain: Double = part.number("openLoopGain")
    val inputResistance: Double = part.number("inputResistance")
    val outputResistance: Double = part.number("outputResistance")
    val headroom: Double = part.number("outputHeadroom")

    fun target(
        difference: Double,
        supply: Double,
    ): WBTerminalJet {
        checkNumerical(abs(difference) <= Double.MAX_VALUE && abs(supply) <= Double.MAX_VALUE)
        val diff = WBTerminalJet(difference, 1.0, 0.0, 0.0, 0.0, 0.0)
        val supplyJet = WBTerminalJet(supply, 0.0, 1.0, 0.0, 0.0, 0.0)
        val headroomJet = WBTerminalJet(headroom, 0.0, 0.0, 0.0, 0.0, 0.0)
        val half = 0.5 * supply - headroom
        // Output swings around half the supply by amplitude·tanh(gain·diff/amplitude), and the
        // amplitude becomes a constant 0.1 once half-supply minus headroom falls to 0.1 or below.
        // With supply 12 and headroom 1.5, the amplitude is 4.5 and the output spans 1.5 to 10.5.
        val amplitude = if (half > 0.1) supplyJet * 0.5 - headroomJet
        else WBTerminalJet(0.1, 0.0, 0.0, 0.0, 0.0, 0.0)
        val value = supplyJet * 0.5 +
            amplitude * (
                diff * gain * amplitude.reciprocal()
                ).hyperbolicTangent()
        checkNumerical(value.finite)
        return value
    }

    fun validate(
        supply: Double,
        inputPlus: Double,
        inputMinus: Double,
        label: String,
    ) {
        // Supply must cover twice the headroom plus 0.2 and must stay at or below 60, and both
        // inputs must lie within the rails, all with small tolerances.
        wbCheck(
            supply >= 2.0 * headroom + 0.2 - 1e-9 &&
                supply <= 60.000000001,
            "amplifierOperatingRegion",
            "$label: Versorgung außerhalb Modellbereich",
        )
        wbCheck(
            inputPlus >= -1e-6 &&
                inputMinus >= -1e-6 &&
                inputPlus <= supply + 1e-6 &&
                inputMinus <= supply + 1e-6,
            "amplifierOperatingRegion",
            "$label: Eingänge außerhalb Versorgung",
        )
    }

    companion object {
        const val currentSmoothing = 1e-9
    }
}
