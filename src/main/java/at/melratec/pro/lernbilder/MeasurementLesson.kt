/*
 * Fixes one oscilloscope acquisition and derives its quantities from the division settings: 5
 * V/div × 2.8 div gives a 14 V peak, 0.5 ms/div × 8 div a 4 ms period and 250 Hz, then 14/√2 ≈
 * 9.90 V RMS and 2·14/π ≈ 8.91 V rectified mean. The remaining functions are plain formulas in SI
 * units for meter readings, energy, transformer ratio and meter-placement resistances.
 */
package at.melratec.pro.lernbilder

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Defined oscilloscope acquisitions and SI-unit calculations. */
object MeasurementLesson {
    const val verticalVoltsPerDivision = 5.0
    const val timeSecondsPerDivision = 0.5e-3
    const val amplitudeDivisions = 2.8
    const val periodDivisions = 8.0
    const val delayDivisions = 1.0
    val secondChannelPhase: Double get() = -PI / 4.0

    val peak: Double get() = verticalVoltsPerDivision * amplitudeDivisions
    val period: Double get() = timeSecondsPerDivision * periodDivisions
    val frequency: Double get() = 1.0 / period
    val sineRMS: Double get() = peak / sqrt(2.0)
    val sineRectifiedMean: Double get() = 2.0 * peak / PI
    val sineFormFactor: Double get() = PI / (2.0 * sqrt(2.0))
    fun averageRespondingSquare(rms: Double): Double = rms * sineFormFactor
    fun dimmerTrueRMS(supplyRMS: Double, alpha: Double): Double = supplyRMS * HarmonicsLesson.dimmerRMSRatio(alpha)
    fun dimmerAverageReading(supplyRMS: Double, alpha: Double): Double = supplyRMS * (1.0 + cos(alpha)) / 2.0
    fun pulseRMS(peak: Double, duty: Double): Double = abs(peak) * sqrt(duty)
    fun wattHours(power: Double, hours: Double): Double = power * hours
    fun transformedPrimary(secondary: Double, primaryRating: Double = 150.0, secondaryRating: Double = 5.0): Double =
        secondary * primaryRating / secondaryRating

    fun currentCorrectResistance(load: Double, ammeterResistance: Double): Double = load + ammeterResistance

    fun voltageCorrectResistance(load: Double, voltmeterResistance: Double): Double =
        load * voltmeterResistance / (load + voltmeterResistance)

    /**
     * Maps a division to screen x = 45 + 35·division and y = 205 − 84·sin; channel 1's −π/4 equals
     * one of eight divisions, matching delayDivisions. The result is written into out, which needs
     * at least two slots.
     */
    fun scopePoint(division: Double, channel: Int, out: DoubleArray): DoubleArray {
        val phase = if (channel == 1) secondChannelPhase else 0.0
        val angle = 2.0 * PI * division / periodDivisions + phase
        out[0] = 45.0 + 35.0 * division
        out[1] = 205.0 - sin(angle) * 84.0
        return out
    }

    /**
     * Instantaneous power for a sine pair shifted by acos 0.8; averaged over a period it is 230 ×
     * 2 × 0.8 = 368 W.
     */
    fun power(angle: Double, voltage: Double = 230.0, current: Double = 2.0, phase: Double = acos(0.8)): Double =
        2.0 * voltage * current * sin(angle) * sin(angle - phase)
}
