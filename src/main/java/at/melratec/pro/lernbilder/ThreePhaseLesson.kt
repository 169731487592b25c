/*
 * Computes phasors, currents and powers of a three-phase supply feeding resistive loads. Phase
 * indices select from ANGLES, so they must be 0..2, and resistance arrays need three entries; out
 * arrays receive real then imaginary parts.
 */
package at.melratec.pro.lernbilder

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Phasor mathematics for the three-phase lessons. */
class ThreePhaseLesson(val phaseVoltage: Double = 230.0) {
    companion object {
        /**
         * Phase 1 lags phase 0 by 120 degrees and phase 2 leads it by 120.
         */
        val ANGLES = doubleArrayOf(0.0, -2 * PI / 3, 2 * PI / 3)
    }

    /**
     * For example 230 V phase voltage gives about 398.4 V.
     */
    val lineVoltage get() = sqrt(3.0) * phaseVoltage
    fun voltagePhasorX(phase: Int) = phaseVoltage * cos(ANGLES[phase])
    fun voltagePhasorY(phase: Int) = phaseVoltage * sin(ANGLES[phase])
    fun instantaneousVoltage(phase: Int, angle: Double) =
        sqrt(2.0) * phaseVoltage * sin(angle + ANGLES[phase])

    /**
     * Negated sum of phase currents U_i/R_i; equal resistances make the phasors cancel, giving
     * zero.
     */
    fun neutralCurrent(resistances: DoubleArray, out: DoubleArray = DoubleArray(2)): DoubleArray {
        var re = 0.0; var im = 0.0
        for (i in 0..2) {
            re -= voltagePhasorX(i) / resistances[i]
            im -= voltagePhasorY(i) / resistances[i]
        }
        out[0] = re; out[1] = im
        return out
    }

    /**
     * Without a neutral conductor the star point shifts to the admittance-weighted average of the
     * phase voltage phasors.
     */
    fun floatingStarVoltage(
        resistances: DoubleArray,
        out: DoubleArray = DoubleArray(2)
    ): DoubleArray {
        var re = 0.0; var im = 0.0; var admittance = 0.0
        for (i in 0..2) {
            re += voltagePhasorX(i) / resistances[i]
            im += voltagePhasorY(i) / resistances[i]
        }
        for (resistance in resistances) {
            admittance += 1.0 / resistance
        }
        out[0] = re / admittance; out[1] = im / admittance
        return out
    }

    fun starPower(resistance: Double) = 3.0 * phaseVoltage * phaseVoltage / resistance
    /**
     * Each delta resistor sees the line voltage, so this is three times starPower for the same
     * resistance.
     */
    fun deltaPower(resistance: Double) = 3.0 * lineVoltage * lineVoltage / resistance
    fun starLineCurrent(resistance: Double) = phaseVoltage / resistance
    /**
     * Delta line current is sqrt(3) times the resistor current U_L/R.
     */
    fun deltaLineCurrent(resistance: Double) = sqrt(3.0) * lineVoltage / resistance
    fun power(lineCurrent: Double, factor: Double) = sqrt(3.0) * lineVoltage * lineCurrent * factor

    /**
     * Total power from instantaneous products:
     * p(angle)=sum(u_i*i_i), which equals sqrt(3)*U_L*I_L*cos(phase).
     */
    fun instantaneousPower(angle: Double, lineCurrent: Double, phase: Double): Double {
        var p = 0.0
        for (i in 0..2) {
            p += instantaneousVoltage(i, angle) * sqrt(2.0) * lineCurrent * sin(ANGLES[i] + angle - phase)
        }
        return p
    }

    /** Power with one line missing, with or without neutral conductor. */
    fun missingLinePower(resistance: Double, neutral: Boolean): Double =
        if (neutral) 2.0 * phaseVoltage * phaseVoltage / resistance
        else lineVoltage * lineVoltage / (2.0 * resistance)
}
