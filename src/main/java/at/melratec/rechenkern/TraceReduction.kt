/*
 * Downsamples one channel of a TraceBuffer for plotting. Rows are split into buckets of a fixed
 * sample stride, and each bucket keeps its first, minimum, maximum and last defined point in
 * sample order. Missing or undefined rows and event rows end the current bucket and start a new
 * segment number, so plotted lines break there.
 */
package at.melratec.rechenkern

import kotlin.math.max

object TraceReduction {
    fun reduce(trace: TraceBuffer, channel: String, buckets: Int = 2_048): List<WBPlotPoint> {
        val first = trace.firstSample ?: return emptyList()
        val last = trace.lastSample ?: return emptyList()
        // Uses floor division with a minimum of 1: 5000 rows and 2048 buckets give stride 2, so
        // 2500 buckets.
        val stride = max(1, trace.count / max(1, buckets))
        val output = mutableListOf<WBPlotPoint>()
        var pending = mutableListOf<WBPlotPoint>()
        var bucket = -1
        var segment = 1L

        // Keeps first, minimum, maximum and last point of the pending bucket.
        fun flush() {
            if (pending.isEmpty()) {
                return
            }
            val wanted = listOf(
                pending.first(),
                pending.minBy { it.value },
                pending.maxBy { it.value },
                pending.last(),
            ).sortedBy { it.id }
            for (point in wanted) {
                // Sorting puts repeated picks next to each other, so this drops a point chosen
                // twice, such as a first point that is also the minimum.
                if (output.lastOrNull()?.id != point.id) {
                    output += point
                }
            }
            pending = mutableListOf()
        }

        var sample = first
        while (sample <= last) {
            val measuredPoint = trace.point(sample)
            val measurement = measuredPoint?.measurements?.get(channel)
            val value = measurement?.value
            if (measuredPoint == null || measurement?.status != WBMeasurementStatus.defined || value == null) {
                flush()
                segment += 1
                sample++
                continue
            }
            val nextBucket = ((sample - first) / stride).toInt()
            if (nextBucket != bucket) {
                flush()
                bucket = nextBucket
            }
            // An event row is flushed away from the rows before it and opens a new segment.
            if (
                measuredPoint.role == WBTimeRole.eventLeft ||
                measuredPoint.role == WBTimeRole.eventRight
            ) {
                flush()
                segment += 1
            }
            pending += WBPlotPoint(
                id = measuredPoint.sampleIndex,
                time = measuredPoint.time,
                value = value,
                segment = segment,
                role = measuredPoint.role,
            )
            sample++
        }
        flush()
        return output
    }
}
