/*
 * Gives first-order RC formulas for the lesson drawings: cut-off, gain, phase, decibels and sine
 * output by frequency ratio, a load-matching curve, and the settled square-wave response.
 */
package at.melratec.pro.lernbilder

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin

class RCFilterLesson(val resistance: Double = 1_600.0, val capacitance: Double = 100e-9) {
    val timeConstant: Double get() = resistance * capacitance
    /**
     * With the defaults, τ = 1600 Ω · 100 nF = 160 µs, so the cut-off is about 995 Hz.
     */
    val cutoff: Double get() = 1.0 / (2.0 * PI * timeConstant)

    /**
     * At ratio 1 both filter types give 1/√2, which is about −3 dB. A high-pass at ratio 0 gives
     * 0, which is −∞ dB.
     */
    fun gain(ratio: Double, highPass: Boolean): Double =
        (if (highPass) ratio else 1.0) / hypot(1.0, ratio)

    fun phase(ratio: Double, highPass: Boolean): Double =
        if (highPass) atan2(1.0, ratio) else -atan(ratio)

    fun decibels(ratio: Double, highPass: Boolean): Double =
        20.0 * log10(gain(ratio, highPass))

    fun output(angle: Double, ratio: Double, highPass: Boolean): Double =
        gain(ratio, highPass) * sin(angle + phase(ratio, highPass))

    companion object {
        fun relativeLoadPower(resistanceRatio: Double): Double =
            4.0 * resistanceRatio / (1.0 + resistanceRatio).pow(2)

        // Steady-state response to a square wave: out = [input, capacitor voltage, resistor voltage]
        fun squareResponse(time: Double, period: Double = 1.0, tau: Double, out: DoubleArray): DoubleArray {
            val phase = time % period
            val inputOn = if (phase < period / 2.0) 1.0 else 0.0
            out[0] = inputOn
            out[1] = if (phase < period / 2.0) {
                // The start value and the switch value sum to 1. With tau = period / 2 they come
                // to about 0.269 and 0.731.
                val initial = (exp(-(period / 2.0) / tau)) / (1.0 + exp(-(period / 2.0) / tau))
                1.0 - (1.0 - initial) * exp(-phase / tau)
            } else {
                val atSwitch = 1.0 / (1.0 + exp(-(period / 2.0) / tau))
                atSwitch * exp(-(phase - period / 2.0) / tau)
            }
            out[2] = out[0] - out[1]
            return out
        }
    }
}
