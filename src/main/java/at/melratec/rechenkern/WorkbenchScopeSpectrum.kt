/*
 * Turns a sampled signal into an amplitude spectrum over one time window. Adjacent samples become
 * linear segments clipped to the window and scaled by the peak magnitude. Each segment's Fourier
 * integral is evaluated in closed form per frequency index, and neighbouring coefficients are
 * combined into a Hann-weighted amplitude. The result also carries the window mean, the largest
 * gap, a regularity flag, the count of same-time value jumps and the number of samples inside the
 * window.
 */
package at.melratec.rechenkern

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object WorkbenchScopeSpectrum {
    /**
     * Fails through scopeCheck on a non-finite or non-positive window or gap limit, on incomplete
     * coverage, an oversized gap, no overlapping segment or an overflow; fewer than two bins
     * throws WBSpectrumIssue.
     */
    fun calculate(
        samples: List<WBSample>,
        window: WBScopeWindow,
        maximumGap: Double,
    ): WBScopeSpectrum {
        WorkbenchScopeAnalysis.validate(samples)
        scopeCheck(
            abs(window.start).isFinite() && abs(window.end).isFinite() &&
                abs(window.duration).isFinite() && window.duration > 0 &&
                abs(maximumGap).isFinite() && maximumGap > 0,
            WBScopeIssue.Code.invalidWindow,
        )
        scopeCheck(
            samples.first().time <= window.start &&
                samples.last().time >= window.end,
            WBScopeIssue.Code.missingCoverage,
        )

        val segments = ArrayList<Segment>()
        var minimumGap = Double.POSITIVE_INFINITY
        var maximumIntegrationGap = 0.0
        var peak = 0.0
        var jumpCount = 0
        var spectrumValueMinimum = Double.POSITIVE_INFINITY
        var spectrumValueMaximum = Double.NEGATIVE_INFINITY
        // Pairs lying wholly outside the window are skipped before any gap check.
        for ((left, right) in samples.zipWithNext()) {
            checkCancellation()
            if (right.time < window.start || left.time > window.end) {
                continue
            }
            val gap = right.time - left.time
            // Coincident samples add no area; a change of value at one time inside the window
            // counts as a jump.
            if (gap == 0.0) {
                if (left.time >= window.start &&
                    left.time <= window.end &&
                    left.value != right.value
                ) {
                    jumpCount += 1
                }
                continue
            }
            val start = max(left.time, window.start)
            val endTime = min(right.time, window.end)
            if (endTime <= start) {
                continue
            }
            // The tolerance is 64 ulps of the larger operand, so a gap that exceeds a 0.01 limit
            // by about 1e-16 from rounding still passes.
            scopeCheck(
                gap <= maximumGap + Math.ulp(gap).coerceAtLeast(Math.ulp(maximumGap)) * 64.0,
                WBScopeIssue.Code.gap,
            )
            maximumIntegrationGap = max(maximumIntegrationGap, gap)
            minimumGap = min(minimumGap, gap)
            val startValue = calculateValue(left, right, gap, start)
            val endValue = calculateValue(left, right, gap, endTime)
            scopeCheck(
                abs(startValue).isFinite() && abs(endValue).isFinite(),
                WBScopeIssue.Code.numeric,
            )
            peak = max(peak, max(abs(startValue), abs(endValue)))
            spectrumValueMinimum = min(spectrumValueMinimum, min(startValue, endValue))
            spectrumValueMaximum = max(spectrumValueMaximum, max(startValue, endValue))
            // Times are rescaled so that window.start is 0 and window.end is 1, which makes the
            // frequencies below cycles per window.
            segments.add(
                Segment(
                    (start - window.start) / window.duration,
                    (endTime - window.start) / window.duration,
                    startValue,
                    endValue,
                ),
            )
        }
        scopeCheck(
            segments.isNotEmpty() && maximumIntegrationGap > 0,
            WBScopeIssue.Code.noSamples,
        )
        val frequencyStep = 1.0 / window.duration
        // A duration of 1.0 and a largest gap of 0.001 give 125, so the period of the top bin
        // spans eight of the largest gaps.
        val nyquist = window.duration / maximumIntegrationGap / 8.0
        scopeCheck(
            abs(frequencyStep).isFinite() && abs(nyquist).isFinite(),
            WBScopeIssue.Code.numeric,
        )
        // The nudge lets a quotient such as 124.99999999999997 floor to 125; the count is capped
        // at 256.
        val bins = min(256.0, floor(nyquist + Math.ulp(nyquist) * 64.0)).toInt()
        if (bins < 2) {
            throw WBSpectrumIssue()
        }
        val normalized = segments.map {
            Segment(
                it.start,
                it.end,
                if (peak == 0.0) 0.0 else it.valueAtStart / peak,
                if (peak == 0.0) 0.0 else it.valueAtEnd / peak,
            )
        }
        // Trapezoid area over the unit length of normalized time, which is the mean of the
        // normalized signal over the window.
        val integral = Sum()
        for (segment in normalized) {
            integral.add(
                (segment.end - segment.start) *
                    (0.5 * segment.valueAtStart + 0.5 * segment.valueAtEnd),
            )
        }
        // A constant signal takes its mean from the value itself rather than from the summed area.
        val mean = if (spectrumValueMinimum == spectrumValueMaximum) {
            if (peak == 0.0) 0.0 else spectrumValueMinimum / peak
        } else {
            integral.value
        }
        // Returns the integral of (normalized value − mean)·e^(−2πikt) over normalized time. Each
        // segment splits into a midpoint level, which transforms to width·sinc(πk·width), and a
        // ramp, which transforms to i·width·linear·sinc′. Both are rotated by the phase at the
        // segment centre. A constant signal gives zero for every k.
        fun calculate(frequencyIndex: Int): Complex {
            checkCancellation()
            val real = Sum()
            val imaginary = Sum()
            if (spectrumValueMinimum != spectrumValueMaximum) {
                for (segment in normalized) {
                    checkCancellation()
                    val width = segment.end - segment.start
                    val constant = 0.5 * (segment.valueAtStart - mean) +
                        0.5 * (segment.valueAtEnd - mean)
                    val linear = 0.5 * (segment.valueAtEnd - segment.valueAtStart)
                    val argument = PI * frequencyIndex * width
                    // Series expansion near zero avoids cancellation in sin(x) / x.
                    val (sinc, sincDerivative) = if (abs(argument) < 0.001) {
                        // At k = 0 the argument is 0, so sinc is 1 and the ramp term vanishes.
                        val square = argument * argument
                        val fourth = square * square
                        1.0 - square / 6.0 + fourth / 120.0 - fourth * square / 5040.0 to
                            argument * (
                                square / 30.0 -
                                    1.0 / 3.0 -
                                    fourth / 840.0
                                )
                    } else {
                        sin(argument) / argument to
                            ((cos(argument) * argument - sin(argument)) / (argument * argument))
                    }
                    val cosine = cos(
                        2.0 * PI * frequencyIndex * (segment.start + width / 2.0),
                    )
                    val segmentSine = sin(
                        2.0 * PI * frequencyIndex * (segment.start + width / 2.0),
                    )
                    val even = constant * width * sinc
                    val odd = width * linear * sincDerivative
                    real.add(cosine * even + segmentSine * odd)
                    imaginary.add(odd * cosine - even * segmentSine)
                }
            }
            return Complex(real.value, imaginary.value)
        }
        // Indices 0 to bins + 1 are computed so that every output bin has both neighbours.
        val coefficients = List(bins + 2) { calculate(it) }
        val spectralBins = buildList {
            for (frequencyIndex in 1..bins) {
                checkCancellation()
                val current = coefficients[frequencyIndex]
                val previous = coefficients[frequencyIndex - 1]
                val next = coefficients[frequencyIndex + 1]
                // The weights −¼, ½, −¼ apply a Hann window. For a sine of amplitude A at integer
                // index k, X_k has magnitude A/(2·peak) and its neighbours are near zero, so the
                // factor 4 below returns about A.
                val composed = hypot(
                    0.5 * current.real - (previous.real + next.real) * 0.25,
                    0.5 * current.imaginary - (previous.imaginary + next.imaginary) * 0.25,
                )
                val amplitude = 4.0 * composed * peak
                val frequency = frequencyIndex * frequencyStep
                scopeCheck(
                    abs(amplitude).isFinite() &&
                        abs(frequency).isFinite() &&
                        abs(mean * peak).isFinite(),
                    WBScopeIssue.Code.numeric,
                )
                add(WBSpectrumBin(frequencyIndex, frequency, amplitude))
            }
        }
        // Gaps of 0.001 and 0.0010001 differ by 1e-7, which is above the 1e-9 tolerance, so the
        // sampling counts as irregular.
        val irregular = maximumIntegrationGap - minimumGap >
            max(1.0e-6 * maximumIntegrationGap, Math.ulp(maximumIntegrationGap) * 64.0)
        val inside = samples.count {
            it.time >= window.start && it.time <= window.end
        }
        return WBScopeSpectrum(
            spectralBins,
            mean * peak,
            window,
            maximumIntegrationGap,
            irregular,
            jumpCount,
            inside,
        )
    }

    private fun calculateValue(
        left: WBSample,
        right: WBSample,
        gap: Double,
        time: Double,
    ): Double {
        if (left.value == right.value) {
            return left.value
        }
        val fraction = (time - left.time) / gap
        return left.value * (1.0 - fraction) + right.value * fraction
    }

    private data class Segment(
        val start: Double,
        val end: Double,
        val valueAtStart: Double,
        val valueAtEnd: Double,
    )

    private data class Complex(val real: Double, val imaginary: Double)

    // Compensated (Kahan) summation.
    private class Sum {
        /**
         * Error lost in the previous add, subtracted from the next term.
         */
        var correction = 0.0
        var value = 0.0

        fun add(term: Double) {
            val corrected = term - correction
            val sum = value + corrected
            correction = (sum - value) - corrected
            value = sum
        }
    }
}
