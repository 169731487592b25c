/*
 * Performs measurements on time-ordered scope traces. Most measurements first pass the raw samples
 * through validate and then curve, which turns them into a piecewise-linear curve clipped exactly
 * to the window and checked for oversized gaps; statistics, periodicity and trigger build on that
 * curve. The phase measurement runs periodicity on two traces and compares their rising midpoint
 * crossings. The cursor and CSV functions need only validate plus the window check. Every check
 * reports failure through scopeCheck with a WBScopeIssue code, and long loops call
 * checkCancellation.
 */
package at.melratec.rechenkern

import java.util.Locale
import kotlin.math.IEEErem
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Analysis of ordered time-domain scope samples: statistics, periodicity, phase,
 * cursor and trigger lookup, and CSV export.
 */
object WorkbenchScopeAnalysis {
    /**
     * Requires 2 to 20000 samples with finite times and values. Times must not decrease; equal
     * adjacent times are allowed and mark vertical steps.
     */
    fun validate(samples: List<WBSample>) {
        scopeCheck(samples.size >= 2, WBScopeIssue.Code.noSamples)
        scopeCheck(samples.size <= 20000, WBScopeIssue.Code.invalidSamples)
        for ((index, sample) in samples.withIndex()) {
            checkCancellation()
            scopeCheck(
                sample.time.isFinite() && sample.value.isFinite() &&
                    (index == 0 || sample.time >= samples[index - 1].time),
                WBScopeIssue.Code.invalidSamples,
            )
        }
    }

    /**
     * Returns the trace as linear segments whose first point lies exactly at window.start and last
     * at window.end. Window or coverage problems fail before any interpolation.
     */
    private fun curve(
        samples: List<WBSample>,
        window: WBScopeWindow,
        maximumGap: Double,
    ): List<WBSample> {
        validate(samples)
        scopeCheck(
            window.start.isFinite() && window.end.isFinite() &&
                window.duration.isFinite() && window.duration > 0 &&
                maximumGap.isFinite() && maximumGap > 0,
            WBScopeIssue.Code.invalidWindow,
        )
        scopeCheck(
            samples.first().time <= window.start && samples.last().time >= window.end,
            WBScopeIssue.Code.missingCoverage,
        )

        // Neighbouring segments share an endpoint, so an equal sample is appended only once.
        fun append(output: MutableList<WBSample>, sample: WBSample) {
            if (output.lastOrNull() != sample) {
                output += sample
            }
        }

        // Example: a=(0,0), b=(2,4), span 2, time 0.5 gives weight 0.25 and value 1.0.
        fun interpolate(a: WBSample, span: Double, b: WBSample, time: Double): WBSample {
            val weight = (time - a.time) / span
            return WBSample(time, a.value * (1.0 - weight) + b.value * weight)
        }

        val result = mutableListOf<WBSample>()
        samples.zipWithNext().forEach { (a, b) ->
            checkCancellation()
            // Pairs lying wholly outside the window add nothing and are not checked for gaps.
            if (b.time < window.start || a.time > window.end) {
                return@forEach
            }
            val span = b.time - a.time
            // A vertical step keeps both values so the jump is preserved, and it is skipped before
            // the division in interpolate.
            if (span == 0.0) {
                if (a.time in window.start..window.end) {
                    append(result, a)
                    append(result, b)
                }
                return@forEach
            }
            val clippedStart = maxOf(a.time, window.start)
            val clippedEnd = minOf(b.time, window.end)
            if (clippedEnd <= clippedStart) {
                return@forEach
            }
            // The tolerance of 64 ulps stops a span equal to maximumGap from failing because of
            // rounding.
            scopeCheck(
                span <= maximumGap + 64.0 * maxOf(Math.ulp(span), Math.ulp(maximumGap)),
                WBScopeIssue.Code.gap,
            )
            append(result, interpolate(a, span, b, clippedStart))
            append(result, interpolate(a, span, b, clippedEnd))
        }
        // Coverage can still fail here, for example when only a vertical step touches the window.
        scopeCheck(
            result.size >= 2 && result.first().time == window.start && result.last().time == window.end,
            WBScopeIssue.Code.missingCoverage,
        )
        scopeCheck(result.all { it.value.isFinite() }, WBScopeIssue.Code.numeric)
        return result
    }

    /**
     * Average and RMS are time-weighted over the window, with each segment treated as linear.
     */
    fun statistics(
        samples: List<WBSample>,
        window: WBScopeWindow,
        maximumGap: Double,
    ): WBScopeStatistics {
        val curve = curve(samples, window, maximumGap)
        val minimum = curve.minOf { it.value }
        val maximum = curve.maxOf { it.value }
        // Dividing by the peak keeps the squares near 1, so large values do not overflow.
        val peak = maxOf(abs(minimum), abs(maximum))
        var average = 0.0
        var meanSquare = 0.0
        curve.zipWithNext().forEach { (a, b) ->
            if (b.time <= a.time) {
                return@forEach
            }
            // Example: one segment from 0 to 2 over the whole window gives proportion 1 and
            // average 1. With peak 2, meanSquare is 1/3, so rms is 2·√(1/3) ≈ 1.155.
            val proportion = (b.time - a.time) / window.duration
            average += (a.value * 0.5 + b.value * 0.5) * proportion
            if (peak > 0.0) {
                // Exact integral of the squared linear segment, scaled by the peak magnitude.
                val scaledA = a.value / peak
                val scaledB = b.value / peak
                meanSquare += proportion * (scaledA * scaledA + scaledA * scaledB + scaledB * scaledB) / 3.0
            }
        }
        val rms = peak * sqrt(maxOf(0.0, meanSquare))
        scopeCheck(listOf(average, rms, maximum - minimum).all { it.isFinite() }, WBScopeIssue.Code.numeric)
        return WBScopeStatistics(average, rms, minimum, maximum)
    }

    /**
     * Finds rising midpoint crossings with hysteresis and derives the frequency from the median
     * spacing between them.
     */
    fun periodicity(
        samples: List<WBSample>,
        window: WBScopeWindow,
        maximumGap: Double,
    ): WBScopePeriodicity {
        val curve = curve(samples, window, maximumGap)
        val minimum = curve.minOf { it.value }
        val maximum = curve.maxOf { it.value }
        val range = maximum - minimum
        // Flat or nearly flat traces fail with notPeriodic instead of producing crossings from
        // noise.
        val scale = maxOf(1e-12, maxOf(abs(minimum), abs(maximum)) * 1e-9)
        scopeCheck(range.isFinite() && range > scale, WBScopeIssue.Code.notPeriodic)
        val midpoint = 0.5 * minimum + 0.5 * maximum
        // A rising crossing only counts after the signal has dropped below this arming level.
        val armingLevel = midpoint - 0.1 * range
        // Example: with min −1 and max 1, the midpoint is 0 and the arming level is −0.2. A trace
        // starting at 0.5 must fall to −0.2 before its first crossing counts.
        var ready = curve.first().value <= armingLevel
        val crossings = mutableListOf<Double>()
        curve.zipWithNext().forEach { (a, b) ->
            checkCancellation()
            if (a.value <= armingLevel) {
                ready = true
            }
            if (ready && a.value < midpoint && b.value >= midpoint) {
                // The crossing time is interpolated to where the segment reaches the midpoint;
                // a.value < midpoint ≤ b.value keeps the divisor positive.
                crossings += a.time + (b.time - a.time) * (midpoint - a.value) / (b.value - a.value)
                ready = false
            }
        }
        scopeCheck(crossings.size >= 4, WBScopeIssue.Code.tooFewCycles)
        val differences = crossings.zipWithNext { a, b -> b - a }.sorted()
        // Four crossings give three spacings; the middle one after sorting is the period, and each
        // spacing must be within 5% of it.
        val period = differences[differences.size / 2]
        scopeCheck(
            period.isFinite() && period > 0 && differences.all { abs(it - period) <= 0.05 * period },
            WBScopeIssue.Code.notPeriodic,
        )
        // The widest sample spacing in the curve may be at most one eighth of the period.
        scopeCheck(
            (curve.zipWithNext().maxOfOrNull { (a, b) -> b.time - a.time } ?: Double.POSITIVE_INFINITY) <= period / 8.0,
            WBScopeIssue.Code.undersampled,
        )
        val frequency = 1.0 / period
        scopeCheck(frequency.isFinite(), WBScopeIssue.Code.numeric)
        return WBScopePeriodicity(frequency, crossings)
    }

    /**
     * Returns the phase in degrees from the circular mean of the crossing offsets between compared
     * and reference.
     */
    fun phase(
        reference: List<WBSample>,
        compared: List<WBSample>,
        window: WBScopeWindow,
        maximumGap: Double,
    ): Double {
        val a = periodicity(reference, window, maximumGap)
        val b = periodicity(compared, window, maximumGap)
        scopeCheck(abs(a.frequency - b.frequency) <= a.frequency * 0.01, WBScopeIssue.Code.differentFrequencies)
        val period = 0.5 * (a.period + b.period)
        // For each reference crossing, the nearest compared crossing is taken. IEEErem folds the
        // offset into ±half a period before converting it to radians.
        val offsets = a.crossings.map { crossing ->
            val nearest = b.crossings.minBy { abs(it - crossing) }
            (nearest - crossing).IEEErem(period) * 2.0 * PI / period
        }
        val sine = offsets.sumOf { kotlin.math.sin(it) }
        val cosine = offsets.sumOf { kotlin.math.cos(it) }
        // atan2 of the summed sines and cosines averages the angles without a break at ±π. Each
        // offset must then lie within π/10 (18°) of that mean.
        val mean = atan2(sine, cosine)
        scopeCheck(offsets.all { abs((it - mean).IEEErem(2 * PI)) <= PI / 10.0 }, WBScopeIssue.Code.notPeriodic)
        // Negating the mean makes a compared trace that crosses later give a negative angle.
        return -mean * 180.0 / PI
    }

    /**
     * Returns the raw sample inside the window closest in time to near, or null if no sample is
     * inside. On a tie, the earlier sample wins.
     */
    fun cursor(samples: List<WBSample>, near: Double, window: WBScopeWindow): WBSample? {
        validate(samples)
        scopeCheck(
            near.isFinite() && window.start.isFinite() && window.end.isFinite() && window.end > window.start,
            WBScopeIssue.Code.invalidWindow,
        )
        return samples.filter { it.time in window.start..window.end }.minByOrNull { abs(it.time - near) }
    }

    fun trigger(
        samples: List<WBSample>,
        level: Double,
        edge: WBScopeEdge,
        window: WBScopeWindow,
        maximumGap: Double,
    ): WBSample? {
        // Called only for its checks on samples, window and gap; the curve it returns is not used.
        curve(samples, window, maximumGap)
        scopeCheck(level.isFinite(), WBScopeIssue.Code.numeric)
        // Returns the later raw sample of the first pair that crosses level in the chosen
        // direction. That sample must lie in the window, and the interpolated crossing time must
        // not fall before window.start.
        return samples.zipWithNext().firstOrNull { (a, b) ->
            b.time in window.start..window.end &&
                (if (edge == WBScopeEdge.rising) {
                    a.value < level && b.value >= level
                } else {
                    a.value > level && b.value <= level
                }) && a.time + (b.time - a.time) * (level - a.value) / (b.value - a.value) >= window.start
        }?.second
    }

    /**
     * Writes one row per in-window sample for each trace, in trace order, under a fixed header.
     */
    fun csv(traces: List<WBScopeTrace>, window: WBScopeWindow): String {
        // Each text field is wrapped in quotes, with inner quotes doubled.
        fun field(value: String): String = "\"${value.replace("\"", "\"\"")}\""
        fun number(value: Double): String {
            val text = String.format(Locale.ROOT, "", value)
            val parts = text.split(*charArrayOf())
            val mantissa = if (parts[0].contains('.')) parts[0].trimEnd('0').trimEnd(*charArrayOf()) else parts[0]
            return mantissa + (if (parts.size > 1) "${parts[1]}" else "")
        }
        scopeCheck(
            window.start.isFinite() && window.end.isFinite() && window.end > window.start,
            WBScopeIssue.Code.invalidWindow,
        )
        val lines = mutableListOf("channel_id,channel,time_s,value,unit")
        traces.forEach { trace ->
            validate(trace.samples)
            trace.samples.filter { it.time in window.start..window.end }.forEach { sample ->
                checkCancellation()
                lines += listOf(
                    field(trace.id),
                    field(trace.name),
                    number(sample.time),
                    number(sample.value),
                    field(trace.unit),
                ).joinToString(",")
            }
        }
        // Fails when no trace has any sample inside the window. Rows end with CRLF, including the
        // last one.
        scopeCheck(lines.size > 1, WBScopeIssue.Code.noSamples)
        return lines.joinToString("\r\n") + "\r\n"
    }
}
