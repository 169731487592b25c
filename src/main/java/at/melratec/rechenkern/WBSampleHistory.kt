/*
 * Merges previous and incoming samples into one time-sorted list limited to the window ending at
 * time, dropping non-finite entries and repeated samples. Above capacity, each fixed-width time
 * bucket is reduced to at most four samples.
 */
package at.melratec.rechenkern

import kotlin.math.floor

object WBSampleHistory {
    const val window = 5.0
    const val capacity = 600
    private const val bucketWidth = 0.033783783783783786

    fun merging(
        previous: List<WBSample>,
        incoming: List<WBSample>,
        time: Double,
    ): List<WBSample> {
        // Without a finite time no window can be formed, so nothing is kept.
        if (!time.isFinite()) return emptyList()
        // Ties in time keep input order, previous first; a sample is dropped only if it equals the
        // last one kept.
        val retained = (previous + incoming)
            .withIndex()
            .filter { (_, sample) ->
                sample.time.isFinite() && sample.value.isFinite() &&
                    sample.time >= time - window && sample.time <= time
            }
            .sortedWith(compareBy<IndexedValue<WBSample>>({ it.value.time }, { it.index }))
            .map { it.value }
            .fold(mutableListOf<WBSample>()) { samples, sample ->
                if (samples.lastOrNull() != sample) samples += sample
                samples
            }
        if (retained.size <= capacity) return retained
        // Pro Zeit-Bucket bleiben erster, letzter, kleinster und größter Wert erhalten
        val selected = mutableListOf<WBSample>()
        var start = 0
        while (start < retained.size) {
            val bucket = floor(retained[start].time / bucketWidth)
            var end = start
            var minimum = start
            var maximum = start
            while (end < retained.size && floor(retained[end].time / bucketWidth) == bucket) {
                if (retained[end].value < retained[minimum].value) minimum = end
                if (retained[end].value > retained[maximum].value) maximum = end
                end += 1
            }
            // The set merges coinciding indices, e.g. a single-sample bucket yields one sample;
            // sorting restores time order.
            selected += setOf(start, minimum, maximum, end - 1).sorted().map { retained[it] }
            start = end
        }
        return selected
    }
}
