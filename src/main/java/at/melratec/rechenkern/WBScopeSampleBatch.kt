/*
 * Collects timestamped samples per channel for one acquisition and stops at the first problem.
 * append rejects non-finite or backward-in-time samples, drops consecutive duplicates and enforces
 * capacity. It also remembers which indices are event sides. merge replays another batch through
 * append. Once fail records an issue, all collected data is discarded and later appends do
 * nothing.
 */
package at.melratec.rechenkern

/** Pure validation/bounding contract for one acquisition. */
class WBScopeSampleBatch(
    val sourceStartTime: Double? = null
) {
    /**
     * Counts samples across all channels; it is checked against totalCapacity and reset to zero on
     * failure.
     */
    private var count = 0
    var issue: WBScopeAcquisitionIssue? = null
        private set

    var channels: MutableMap<String, MutableList<WBSample>> = mutableMapOf()
        private set

    /**
     * For each channel, the list indices of samples appended as event sides.
     */
    private var eventSides: MutableMap<String, MutableSet<Int>> = mutableMapOf()

    fun append(sample: WBSample, channel: String, eventSide: Boolean = false) {
        if (issue != null) return
        val valid = sample.time.isFinite() && sample.value.isFinite()
        val last = channels[channel]?.lastOrNull()
        // Equal timestamps pass; only a time earlier than the channel's last sample fails.
        val monotonic = last == null || sample.time >= last.time
        if (!valid || !monotonic) {
            fail(WBScopeAcquisitionIssue(WBScopeAcquisitionIssue.Code.invalidSamples)); return
        }
        // A repeated sample is dropped unless it is an event side.
        if (!eventSide && channels[channel]?.lastOrNull() == sample) return
        // Checked before adding, so a channel already holding 8,192 samples fails rather than
        // reaching 8,193.
        if ((channels[channel]?.size ?: 0) >= channelCapacity || count >= totalCapacity) {
            fail(WBScopeAcquisitionIssue(WBScopeAcquisitionIssue.Code.overflow)); return
        }
        // The index is the position before insertion, for example 0 for a channel's first sample.
        if (eventSide) eventSides.getOrPut(channel) { mutableSetOf() }.add(channels[channel]?.size ?: 0)
        channels.getOrPut(channel) { mutableListOf() }.add(sample)
        count += 1
    }

    fun markUnavailable(channel: String) {
        fail(WBScopeAcquisitionIssue(WBScopeAcquisitionIssue.Code.unavailableChannel, channel))
    }

    fun merge(other: WBScopeSampleBatch) {
        // A failed source batch fails this one with the same issue.
        other.issue?.let { fail(it); return }
        // Sorting keys makes the append order, and so which channel overflows first, follow
        // channel names.
        for (channel in other.channels.keys.sorted()) {
            for ((index, sample) in (other.channels[channel] ?: emptyList()).withIndex()) {
                append(sample, channel, other.isEventSide(channel, index))
            }
        }
    }

    fun isEventSide(channel: String, index: Int): Boolean =
        eventSides[channel]?.contains(index) == true

    private fun fail(problem: WBScopeAcquisitionIssue) {
        // Only the first issue is kept.
        if (issue != null) return
        issue = problem
        channels = mutableMapOf()
        eventSides = mutableMapOf()
        count = 0
    }

    companion object {
        const val channelCapacity = 8_192
        const val totalCapacity = 32_768
    }
}
