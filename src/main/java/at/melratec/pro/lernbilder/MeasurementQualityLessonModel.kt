/*
 * Computes a meter's signed and relative deviation from a reference, and the ± band from a
 * percent-of-reading plus counts specification. Non-finite inputs or results yield null, while a
 * zero reference or reading leaves only the relative percentage null.
 */
package at.melratec.pro.lernbilder

import kotlin.math.abs

/** Exact quantities for calibration deviations and multimeter specifications. */
object MeasurementQualityLessonModel {
    data class Deviation(val signedAbsolute: Double, val relativePercent: Double?)

    data class Specification(
        val magnitude: Double,
        val bound: Double,
        val lower: Double,
        val upper: Double,
        val relativeLimitPercent: Double?
    )

    fun deviation(displayed: Double, reference: Double): Deviation? {
        if (!displayed.isFinite() || !reference.isFinite()) return null
        val absolute = displayed - reference
        if (!absolute.isFinite()) return null
        if (reference == 0.0) return Deviation(absolute, null)
        return relativePercentage(absolute, reference)
            .takeIf { it.isFinite() }
            ?.let { Deviation(absolute, it) }
    }

    /**
     * Example: 12.00 V shown, 0.5 %, 2 counts at 0.01 V gives 0.06 + 0.02 = 0.08 V, a band of
     * 11.92 to 12.08 V and about 0.67 % relative.
     */
    fun specification(displayed: Double, resolution: Double, percentOfReading: Double, counts: Int): Specification? {
        if (!displayed.isFinite() || !resolution.isFinite() || resolution <= 0.0 ||
            !percentOfReading.isFinite() || percentOfReading < 0.0 || counts < 0) return null
        val magnitude = abs(displayed)
        val percentComponent = magnitude * percentOfReading
        val scaledPercent = if (percentComponent.isFinite()) percentComponent / 100.0 else percentOfReading / 100.0 * magnitude
        val resolutionComponent = counts * resolution
        val bound = scaledPercent + resolutionComponent
        val lower = displayed - bound
        val upper = displayed + bound
        if (!scaledPercent.isFinite() || !resolutionComponent.isFinite() || !bound.isFinite() ||
            !lower.isFinite() || !upper.isFinite()) return null
        val relativeLimit = if (magnitude == 0.0) null else relativePercentage(bound, magnitude)
            .takeIf { it.isFinite() } ?: return null
        return Specification(magnitude, bound, lower, upper, relativeLimit)
    }

    /**
     * Multiplies by 100 before dividing unless that product overflows, in which case it divides
     * first; the percent term in specification follows the same order.
     */
    private fun relativePercentage(numerator: Double, denominator: Double): Double {
        val percentNumerator = numerator * 100.0
        return if (percentNumerator.isFinite()) percentNumerator / denominator else numerator / denominator * 100.0
    }
}
