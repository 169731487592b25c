/*
 * Computes one time sample of an RL switching transient: the current relaxes exponentially from an
 * initial value toward a final current, and the resistor voltage, inductor voltage and stored
 * magnetic energy follow from it. sample checks the inputs, derives tau = L/R, then picks one of
 * several algebraically equal forms of the current formula by the size of the decay factor.
 * decayed handles factors below Double.MIN_NORMAL, and fused gives an exactly rounded a·b+c. A
 * non-finite intermediate, or a result rounded to zero where the exact value is nonzero, makes
 * sample return null instead of a Sample.
 */
package at.melratec.pro.lernbilder

import java.math.BigDecimal
import kotlin.math.exp
import kotlin.math.expm1
import kotlin.math.ln
import kotlin.math.sign
import kotlin.math.sqrt

/** Schaltvorgang am RL-Glied: Strom, Spannungen und gespeicherte Energie zum Zeitpunkt t. */
object RLTransientLessonModel {
    data class Sample(
        val timeConstant: Double,
        val steadyCurrent: Double,
        val current: Double,
        val resistorVoltage: Double,
        val inductorVoltage: Double,
        val storedEnergy: Double,
    )

    fun sample(
        sourceVoltage: Double,
        initialCurrent: Double,
        resistance: Double,
        inductance: Double,
        time: Double,
    ): Sample? {
        if (!sourceVoltage.isFinite() || !initialCurrent.isFinite() || !resistance.isFinite() || resistance <= 0.0 || !inductance.isFinite() || inductance <= 0.0 || !time.isFinite() || time < 0.0) return null
        /**
         * The final current comes from DCFoundationLessonModel.current; a null there aborts, and a
         * zero result for a nonzero voltage is rejected as underflow.
         */
        val finalCurrent = DCFoundationLessonModel.current(sourceVoltage, resistance) ?: return null
        if (sourceVoltage != 0.0 && finalCurrent == 0.0) return null
        val tau = inductance / resistance
        if (!tau.isFinite() || tau <= 0.0) return null
        val scaledTime = time / tau
        /**
         * A positive time whose ratio to tau underflows to zero is rejected, unless the current
         * stays constant anyway.
         */
        if (time != 0.0 && !(scaledTime > 0.0) && initialCurrent != finalCurrent) return null
        val decay = exp(-scaledTime)
        val completion = -expm1(-scaledTime)
        val denormalizedDecay = decay < java.lang.Double.MIN_NORMAL
        val difference = initialCurrent - finalCurrent
        // i(t) = iF + (i0 - iF)·e^{-t/tau}; je nach Größe des Abklingfaktors
        // wird die numerisch stabilere Form gewählt.
        val current = when {
            time == 0.0 || initialCurrent == finalCurrent -> initialCurrent
            !difference.isFinite() -> finalCurrent * completion + decayed(initialCurrent, scaledTime, decay)
            // For a decay above 0.5 the complement comes from expm1, which keeps small t precise:
            // i0 + (iF − i0)·(1 − e^{−t/tau}).
            decay > 0.5 -> fused(-difference, completion, initialCurrent)
            // Otherwise the result is iF + (i0 − iF)·decay, e.g. i0=0, iF=2, decay≈0.368 gives 2 −
            // 2·0.368 ≈ 1.264; a subnormal decay goes through decayed instead.
            denormalizedDecay -> finalCurrent + decayed(difference, scaledTime, decay)
            else -> fused(difference, decay, finalCurrent)
        }
        if (!current.isFinite()) return null
        /**
         * A zero current at t>0 counts as lost precision when i0 and iF are not of opposite sign,
         * because the curve then cannot pass through zero; only a subnormal decay with iF = 0 may
         * reach zero.
         */
        if (current == 0.0 && time != 0.0 && (initialCurrent != 0.0 || finalCurrent != 0.0) && (initialCurrent == 0.0 || finalCurrent == 0.0 || initialCurrent.sign == finalCurrent.sign) && (!denormalizedDecay || finalCurrent != 0.0)) return null
        val resistorVoltage = resistance * current
        if (!resistorVoltage.isFinite() || (current != 0.0 && resistorVoltage == 0.0)) return null
        // u_L(t) = (U - R·i0)·e^{-t/tau}; läuft U - R·i0 über, werden beide
        // Summanden einzeln abgeklungen.
        val inductorVoltage = if (initialCurrent == finalCurrent) {
            0.0
        } else {
            val step = fused(-resistance, initialCurrent, sourceVoltage)
            (if (step.isFinite()) {
                decayed(step, scaledTime, decay)
            } else {
                val initial = decayed(sourceVoltage, scaledTime, decay)
                fused(-resistance, decayed(initialCurrent, scaledTime, decay), initial)
            }).also {
                // A zero result from a normal decay factor means cancellation or underflow and is
                // rejected.
                if (it == 0.0 && !denormalizedDecay) return null
            }
        }.also {
            if (!it.isFinite()) return null
            if (sourceVoltage == 0.0 && current == 0.0 && it != 0.0) return null
        }
        /**
         * Together with the next line this equals ½·L·i², formed as the square of sqrt(L)·|i|.
         */
        val rootTwiceEnergy = sqrt(inductance) * kotlin.math.abs(current)
        val energy = 0.5 * rootTwiceEnergy * rootTwiceEnergy
        if (!energy.isFinite() || (current != 0.0 && energy <= 0.0)) return null
        return Sample(tau, finalCurrent, current, resistorVoltage, inductorVoltage, energy)
    }

    /**
     * Multipliziert mit dem Abklingfaktor; liegt dieser unter der normalisierten
     * Schwelle, wird über den Logarithmus gerechnet. Das Vorzeichen bleibt erhalten.
     */
    private fun decayed(value: Double, scaledTime: Double, decay: Double): Double {
        if (value == 0.0) return 0.0
        if (decay >= java.lang.Double.MIN_NORMAL) return value * decay
        // Computes |value|·e^{−scaledTime} in log space, so the reduced precision of a subnormal
        // factor is never multiplied in.
        val magnitude = exp(ln(kotlin.math.abs(value)) - scaledTime)
        return if (value < 0.0) -magnitude else magnitude
    }

    /** a·b+c exakt gerechnet und nur einmal gerundet. */
    private fun fused(a: Double, b: Double, c: Double): Double =
        (BigDecimal(a) * BigDecimal(b) + BigDecimal(c)).toDouble()
}
