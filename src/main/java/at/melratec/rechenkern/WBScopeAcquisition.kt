/*
 * Captures triggered, oscilloscope-style windows from timestamped samples of several channels.
 * `arm` resets the run and enters filling. Each `ingest` runs `consume` on a deep copy and adopts
 * that copy only if no error is thrown, so a rejected batch leaves the buffers untouched and
 * instead invalidates the run. `consume` walks samples in time groups, prunes every `Ring` to the
 * pretrigger span, checks gaps and caps, and looks for a level crossing or auto timeout on the
 * trigger channel. Once every channel covers the window, `finish` cuts a snapshot.
 */
package at.melratec.rechenkern

import kotlin.math.nextDown
import kotlin.math.ulp

internal class WBScopeAcquisition {
    /**
     * One batch sample tagged with its channel and its index in that channel's batch list, so
     * equal-time samples of one channel keep batch order after sorting.
     */
    private data class Tagged(
        val channel: String,
        val value: WBSample,
        val order: Int,
        val eventSide: Boolean,
    )
    /**
     * Append-only sample list with a logical head: entries before `head` are dead and are removed
     * physically only later by `prune`.
     */
    private class Ring {
        private var values = mutableListOf<WBSample>()
        private var head = 0
        val count get() = values.size - head
        val first get() = if (count > 0) values[head] else null
        /**
         * Reads the physical last entry, which is always live because `prune` never moves `head`
         * past the final element.
         */
        val last get() = values.lastOrNull()
        /**
         * Copies the list so staged ingestion can append and prune without touching the original,
         * while the sample objects themselves are shared.
         */
        fun deepCopy() = Ring().also { value ->
            value.values = values.toMutableList()
            value.head = head
        }

        fun append(value: WBSample, eventSide: Boolean) {
            // A non-event-side sample equal to the stored last one is skipped; event-side samples
            // are always stored, even when repeated.
            if (!eventSide && last == value) return
            values += value
        }

        fun prune(time: Double) {
            // Stops at the last sample before `time`, so one sample before the retention start
            // survives; times 0,1,2,3 with prune(2.5) leave head on 2, keeping 2 and 3.
            while (head + 1 < values.size && values[head + 1].time < time) {
                head += 1
            }
            // Compacts only once the dead prefix is at least 512 entries and half the list, so the
            // copy cost is spread over many prunes.
            if (head >= 512 && head * 2 >= values.size) {
                values.subList(0, head).clear()
                head = 0
            }
        }

        // Keeps one sample before the window start and every sample at the window end.
        fun samples(window: WBScopeWindow): List<WBSample> {
            val live = values.subList(head, values.size)
            var start = live.indexOfFirst { it.time >= window.start }
            // If no sample reaches the window start, the last live sample is used.
            if (start < 0) start = live.lastIndex
            // For a window 2..5 over times 1,3,5,5,6, start moves from the 3 back to the 1, and
            // end extends across both 5s, giving 1,3,5,5.
            if (live[start].time != window.start && start > 0) start -= 1
            var end = live.indexOfFirst { it.time >= window.end }
            if (end < 0) end = live.lastIndex
            if (live[end].time == window.end) {
                while (end + 1 < live.size && live[end + 1].time == window.end) end += 1
            }
            return live.subList(start, end + 1).toList()
        }
    }

    /**
     * A non-null value is what makes the acquisition enabled.
     */
    var configuration: WBScopeAcquisitionConfiguration? = null
        private set
    var state: WBScopeAcquisitionState = WBScopeAcquisitionState.off
        private set
    /**
     * The last finished capture; `stop` keeps it, while `arm` and `invalidate` clear it.
     */
    var snapshot: WBScopeAcquisitionSnapshot? = null
        private set

    private var context: WBScopeAcquisitionContext? = null
    private var channels = listOf<WBScopeChannel>()
    private var buffers = mutableMapOf<String, Ring>()
    /**
     * Last trigger-channel sample seen, compared with the next one to detect a crossing.
     */
    private var previousTriggerSample: WBSample? = null
    /**
     * Pending trigger that is waiting for posttrigger coverage; while it is set, retention is
     * anchored to its time.
     */
    private var triggerCandidate: WBScopeAcquisitionTrigger? = null
    /**
     * Event time when all buffers first had pretrigger coverage since the last trigger; this is
     * where the auto timeout starts.
     */
    private var readyAt: Double? = null
    /**
     * Samples before this time are dropped, and it stands in as the last time for a channel that
     * has no samples.
     */
    private var armedAt = 0.0
    private var lastFrameTime = 0.0
    /**
     * Incremented for each snapshot; `arm` does not reset it.
     */
    private var sequence = 0L

    val isEnabled: Boolean get() = configuration != null
    val bufferCount: Int get() = buffers.values.sumOf { it.count }

    fun arm(
        configuration: WBScopeAcquisitionConfiguration,
        context: WBScopeAcquisitionContext,
        channels: List<WBScopeChannel>,
        time: Double,
    ) {
        // Both checks run before any field is assigned, so a throwing check leaves the previous
        // setup in place.
        configuration.validate(channels)
        acquisitionCheck(time.isFinite(), WBScopeAcquisitionIssue.Code.invalidConfiguration)
        this.configuration = configuration
        this.context = context
        this.channels = channels.toList()
        armedAt = time
        lastFrameTime = time
        buffers = mutableMapOf()
        previousTriggerSample = null
        triggerCandidate = null
        readyAt = null
        snapshot = null
        state = WBScopeAcquisitionState.filling
    }

    /**
     * Adopting a fresh instance resets every field, including the configuration and the sequence,
     * so the state becomes off.
     */
    fun showLive() {
        adopt(WBScopeAcquisition())
    }

    /**
     * Keeps the configuration, context and snapshot so the last capture stays available.
     */
    fun stop() {
        buffers = mutableMapOf()
        triggerCandidate = null
        readyAt = null
        previousTriggerSample = null
        if (isEnabled) state = WBScopeAcquisitionState.stopped
    }

    /**
     * Like `stop`, but it also drops the snapshot and records the issue in a failed state.
     */
    fun invalidate(issue: WBScopeAcquisitionIssue = WBScopeAcquisitionIssue(WBScopeAcquisitionIssue.Code.contextChanged)) {
        buffers = mutableMapOf()
        triggerCandidate = null
        readyAt = null
        previousTriggerSample = null
        snapshot = null
        if (isEnabled) state = WBScopeAcquisitionState.failed(issue)
    }

    fun ingest(batch: WBScopeSampleBatch, context: WBScopeAcquisitionContext, time: Double) {
        // Batches from another context, or that arrive when the acquisition is not in filling,
        // waiting or collecting, are ignored.
        if (this@WBScopeAcquisition.context != context || configuration == null) return
        if (state !in arrayOf(WBScopeAcquisitionState.filling, WBScopeAcquisitionState.waiting, WBScopeAcquisitionState.collecting)) {
            return
        }
        val staged = deepCopy()
        try {
            staged.consume(batch, time)
            staged.lastFrameTime = time
            adopt(staged)
        } catch (error: NumericalError) {
            // On cancellation the staged copy is discarded and the acquisition keeps its prior
            // state.
            if (error.code == NumericalCode.cancelled) throw error
            invalidate(WBScopeAcquisitionIssue(WBScopeAcquisitionIssue.Code.invalidSamples))
        } catch (error: Exception) {
            // A thrown acquisition issue keeps its own code, and any other exception becomes
            // invalidSamples.
            invalidate(error as? WBScopeAcquisitionIssue ?: WBScopeAcquisitionIssue(WBScopeAcquisitionIssue.Code.invalidSamples))
        }
    }

    private fun consume(batch: WBScopeSampleBatch, frameTime: Double) {
        val configuration = configuration ?: return
        batch.issue?.let { throw it }
        acquisitionCheck(frameTime.isFinite() && frameTime >= lastFrameTime, WBScopeAcquisitionIssue.Code.invalidSamples)
        // The source start must not be later than the previous frame time, allowing 64 ulps of
        // slack; otherwise the batch leaves a gap.
        batch.sourceStartTime?.let { sourceStart ->
            acquisitionCheck(sourceStart.isFinite() && sourceStart <= frameTime, WBScopeAcquisitionIssue.Code.invalidSamples)
            acquisitionCheck(
                sourceStart <= lastFrameTime + 64 * maxOf(sourceStart.ulp, lastFrameTime.ulp),
                WBScopeAcquisitionIssue.Code.gap,
            )
        }
        // Only configured channels are read; samples before `armedAt` are dropped but are still
        // checked against the frame time.
        val rows = channels.flatMap { channel ->
            batch.channels[channel.id].orEmpty().mapIndexed { order, value ->
                acquisitionCheck(value.time <= frameTime, WBScopeAcquisitionIssue.Code.invalidSamples)
                if (value.time >= armedAt) {
                    Tagged(channel.id, value, order, batch.isEventSide(channel.id, order))
                } else {
                    null
                }
            }.filterNotNull()
        }.sortedWith(compareBy<Tagged> { it.value.time }.thenBy { it.channel }.thenBy { it.order })

        // Processes rows in groups that share one timestamp.
        var index = 0
        while (index < rows.size) {
            checkCancellation()
            val eventTime = rows[index].value.time
            var end = index + 1
            while (end < rows.size && rows[end].value.time == eventTime) end += 1
            // With pretrigger 0.2 and a pending trigger at 1.0, the rings keep one sample before
            // 0.8 until that trigger finishes.
            val retentionStart = (triggerCandidate?.time ?: eventTime) - configuration.pretrigger
            channels.forEach { buffers[it.id]?.prune(retentionStart) }
            rows.subList(index, end).forEach { tagged ->
                buffers[tagged.channel]?.last?.let { last ->
                    acquisitionCheck(tagged.value.time >= last.time, WBScopeAcquisitionIssue.Code.invalidSamples)
                    val gap = tagged.value.time - last.time
                    acquisitionCheck(
                        gap <= configuration.maximumGap + 64 * maxOf(gap.ulp, configuration.maximumGap.ulp),
                        WBScopeAcquisitionIssue.Code.gap,
                    )
                }
                buffers.getOrPut(tagged.channel) { Ring() }.append(tagged.value, tagged.eventSide)
                // Per-channel and total caps are checked after every append, so exceeding either
                // throws an overflow.
                acquisitionCheck(
                    buffers.getValue(tagged.channel).count <= 8192 && bufferCount <= 32768,
                    WBScopeAcquisitionIssue.Code.overflow,
                )
            }
            val active = triggerCandidate
            // Uses the trigger that was pending at the start of the group, so a trigger found in
            // this group can finish in a later group at the earliest.
            if (active != null && hasCoverage(active.time - configuration.pretrigger, active.time + configuration.posttrigger)) {
                finish(active)
            }
            // In single mode, rows after the completed capture are not processed.
            if (state == WBScopeAcquisitionState.complete) return
            val eventRows = rows.subList(index, end).filter { it.channel == configuration.channelID }
            for (row in eventRows) {
                val sample = row.value
                try {
                    // A trigger that was pending at the start of this group blocks new triggers for the group.
                    if (active != null || triggerCandidate != null) continue
                    // Every channel needs a sample at or before the pretrigger start; otherwise
                    // the state falls back to filling.
                    val buffersReady = channels.all { channel ->
                        val buffer = buffers[channel.id]
                        buffer?.first != null && buffer.first!!.time <= eventTime - configuration.pretrigger
                    }
                    if (!buffersReady) {
                        state = WBScopeAcquisitionState.filling
                        continue
                    }
                    if (readyAt == null) readyAt = eventTime
                    state = WBScopeAcquisitionState.waiting
                    val previous = previousTriggerSample
                    if (previous != null) {
                        // With level 1 and a rising edge, a previous value of 0.8 followed by 1.0
                        // counts as a crossing; a falling edge mirrors this.
                        val crossed = if (configuration.edge == WBScopeEdge.rising) {
                            previous.value < configuration.level && sample.value >= configuration.level
                        } else {
                            previous.value > configuration.level && sample.value <= configuration.level
                        }
                        if (crossed) {
                            triggerCandidate = WBScopeAcquisitionTrigger(eventTime, previous, sample)
                            state = WBScopeAcquisitionState.collecting
                            continue
                        }
                    }
                    // In auto mode, once the timeout has passed without a crossing, a trigger is
                    // forced with no previous sample.
                    if (configuration.mode == WBScopeAcquisitionMode.auto) {
                        readyAt?.let { start ->
                            if (autoDeadlineReached(eventTime, start, configuration.autoTimeout)) {
                                triggerCandidate = WBScopeAcquisitionTrigger(eventTime, null, sample)
                                state = WBScopeAcquisitionState.collecting
                            }
                        }
                    }
                } finally {
                    // Runs even after `continue`, so crossings are always judged between
                    // consecutive trigger-channel samples, including while blocked or filling.
                    previousTriggerSample = sample
                }
            }
            index = end
        }
        // After the batch, each channel's latest sample (or `armedAt`) must lie within the maximum
        // gap of the frame time; otherwise that channel is reported unavailable.
        channels.forEach { channel ->
            val last = buffers[channel.id]?.last?.time ?: armedAt
            val gap = frameTime - last
            if (gap > configuration.maximumGap + 64 * maxOf(gap.ulp, configuration.maximumGap.ulp)) {
                throw WBScopeAcquisitionIssue(WBScopeAcquisitionIssue.Code.unavailableChannel, channel.name)
            }
        }
    }

    private fun autoDeadlineReached(time: Double, start: Double, timeout: Double): Boolean {
        // With start 1.0 and timeout 0.5, the deadline 1.5 fires for any time at or above the
        // double just below 1.5; a NaN, infinite, non-positive or rounded-away timeout never
        // fires.
        val deadline = timeout + start
        return deadline.isFinite() && deadline > start && time >= deadline.nextDown()
    }

    private fun hasCoverage(start: Double, end: Double) = channels.all { channel ->
        val buffer = buffers[channel.id]
        // True only if every channel's live samples span the whole range from `start` to `end`.
        buffer?.first != null && buffer.last != null && buffer.first!!.time <= start && buffer.last!!.time >= end
    }

    private fun finish(active: WBScopeAcquisitionTrigger) {
        val configuration = configuration ?: return
        val context = context ?: return
        val window = WBScopeWindow(active.time - configuration.pretrigger, active.time + configuration.posttrigger)
        // Requires pretrigger plus posttrigger to give a finite, positive duration.
        acquisitionCheck(window.duration.isFinite() && window.duration > 0, WBScopeAcquisitionIssue.Code.invalidSamples)
        val traces = channels.map { channel ->
            WBScopeTrace(
                channel.id,
                channel.name,
                channel.unit,
                buffers.getValue(channel.id).samples(window),
            )
        }
        sequence += 1
        snapshot = WBScopeAcquisitionSnapshot(context, sequence, active, window, traces)
        triggerCandidate = null
        readyAt = null
        // Single mode completes and drops the buffers; other modes return to waiting, and because
        // `readyAt` is cleared, the auto timeout restarts.
        state = if (configuration.mode == WBScopeAcquisitionMode.single) WBScopeAcquisitionState.complete else WBScopeAcquisitionState.waiting
        if (configuration.mode == WBScopeAcquisitionMode.single) buffers = mutableMapOf()
    }

    /**
     * Copies every field by reference, including the buffers map, which is why `deepCopy` replaces
     * the buffers afterwards.
     */
    private fun adopt(other: WBScopeAcquisition) {
        configuration = other.configuration
        state = other.state
        snapshot = other.snapshot
        context = other.context
        channels = other.channels
        buffers = other.buffers
        previousTriggerSample = other.previousTriggerSample
        triggerCandidate = other.triggerCandidate
        readyAt = other.readyAt
        armedAt = other.armedAt
        lastFrameTime = other.lastFrameTime
        sequence = other.sequence
    }

    fun deepCopy(): WBScopeAcquisition = WBScopeAcquisition().also { copy ->
        copy.adopt(this)
        // Only the map and the rings are copied; the other fields stay shared with this instance.
        copy.buffers = buffers.mapValues { (_, value) -> value.deepCopy() }.toMutableMap()
    }
}
