/*
 * Computes terminal currents of a bipolar or field-effect transistor from two control voltages,
 * returning jets rather than plain numbers. The constructor reads model parameters once; currents
 * then mirrors P-type devices through polarity and returns three currents that sum to zero.
 */
package at.melratec.rechenkern

import kotlin.math.abs

class WBTransistorEquation(part: WBPart) {
    val bipolar: Boolean
    val polarity: Double
    val saturation: Double
    val betaForward: Double
    val betaReverse: Double
    val threshold: Double
    val factor: Double
    val modulation: Double

    init {
        val kind = part.kind ?: throw WBError("invalidState")
        wbCheck(kind.isTransistor, "invalidState")
        bipolar = kind.isBipolar
        polarity = if (kind == WBKind.pnp || kind == WBKind.pmos) -1.0 else 1.0
        saturation = if (bipolar) part.number("saturationCurrent") else 1e-12
        betaForward = if (bipolar) part.number("betaForward") else 1.0
        betaReverse = if (bipolar) part.number("betaReverse") else 1.0
        threshold = if (bipolar) 0.0 else part.number("thresholdVoltage")
        factor = if (bipolar) 0.0 else part.number("conductionFactor")
        modulation = if (bipolar) 0.0 else part.number("channelModulation")
    }

    fun currents(u: Double, v: Double): List<WBTerminalJet> {
        // NaN fails both comparisons, so this also rejects NaN as well as infinite inputs.
        checkNumerical(abs(u) <= Double.MAX_VALUE && abs(v) <= Double.MAX_VALUE)
        // Multiplying by polarity evaluates PNP and PMOS parts as their N-type mirror; d and a are
        // multiplied by polarity again to flip the results back.
        val vbe = WBTerminalJet(u, 1.0) * polarity
        val vce = WBTerminalJet(v, 0.0, 1.0) * polarity
        val d: WBTerminalJet
        val a: WBTerminalJet
        if (bipolar) {
            // 38.68172705153742 is 1 / thermal
            val ic = vbe.times(38.68172705153742).expMinusOne().times(saturation)
            val ie = (vbe - vce).times(38.68172705153742).expMinusOne().times(saturation)
            // Ebers-Moll style split: ic and ie are exponential junction terms, and the second and
            // third currents are built from their beta-weighted sums.
            d = (ic - ie * (1.0 / betaReverse + 1.0)) * polarity
            a = (ic * (1.0 / betaForward) + ie * (1.0 / betaReverse)) * polarity
        } else {
            val reverse = vce.value < 0.0
            val drain = if (reverse) -vce else vce
            val overdrive = (if (reverse) vbe - vce else vbe) - WBTerminalJet(threshold)
            var magnitude = WBTerminalJet(0.0)
            if (overdrive.value > 0.0) {
                val current: WBTerminalJet
                val scale: Double
                // Linear region when drain voltage is below overdrive. Example: threshold 1,
                // factor 2, vbe 3, vce 1 gives overdrive 2, current 2·1−0.5=1.5, magnitude
                // 3·(1+modulation); with vce 3 it saturates: 4·1=4.
                if (drain.value < overdrive.value) {
                    current = overdrive * drain - drain * drain * 0.5
                    scale = factor
                } else {
                    current = overdrive * overdrive
                    scale = factor * 0.5
                }
                magnitude = current * scale * (WBTerminalJet(1.0) + drain * modulation)
            }
            // Uses the constructor's fixed 1e-12 saturation, since field-effect parts read no
            // saturation parameter.
            val diode = (-vce).times(38.68172705153742).expMinusOne().times(saturation)
            d = (magnitude * (if (reverse) -1.0 else 1.0) - diode) * polarity
            a = WBTerminalJet(0.0)
        }
        // The third current is the negated sum, so the three always add to zero.
        val result = listOf(d, a, -(d + a))
        checkNumerical(result.all(WBTerminalJet::finite))
        return result
    }

    companion object {
        const val thermal = 0.0258519998
    }
}
