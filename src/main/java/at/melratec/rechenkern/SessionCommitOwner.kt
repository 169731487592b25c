/*
 * Owns one simulation session for a workbench document: its identity, sequence counter, run state,
 * trace buffer and measurement channels, all changed under the instance lock. Control requests
 * enter through enqueue, which handles duplicates, replays and expiry, and decideNext applies them
 * one at a time and records a receipt. A worker takes a permit carrying a token and a copy of the
 * state, computes, and returns the result through offer, which only accepts it if token, identity
 * and the next sequence still match. initialize must run after construction, while runState is
 * initializing, before any permit is issued.
 */
package at.melratec.rechenkern

import java.util.Collections
import java.util.UUID

/**
 * The netlist is built from the document once, here; capacity sizes the TraceBuffer, and analysis
 * is kept in identity, where dc makes initialize end the run at once.
 */
internal class SessionCommitOwner(
    document: WorkbenchDocument,
    analysis: WBAnalysisKind = WBAnalysisKind.transient,
    capacity: Int = 32_768
) {
    companion object {
        /**
         * Equals (1L shl 53) - 1; decideNext pins sequence here once it reaches (1L shl 53) - 2,
         * and a terminal session accepts reset only when expectedSequence equals this value.
         */
        const val terminalSequence = 9_007_199_254_740_991L
    }

    /**
     * Random per instance; enqueue answers wrongContext for another owner, and the value is also
     * part of context, which decideNext compares.
     */
    val ownerID: String = UUID.randomUUID().toString()

    @Volatile
    var identity: WBSimulationIdentity; private set
    @Volatile
    var sequence: Long = 1; private set
    @Volatile
    var runState: WBRunState = WBRunState.initializing; private set

    /**
     * Null before initialize and after reset; permit refuses work while it is null.
     */
    private var worker: WBWorkerState? = null
    private var trace: TraceBuffer = TraceBuffer(capacity)
    private var channels: List<WBChannel> = emptyList()
    /**
     * Holds at most 8 requests, enforced in enqueue, and decideNext takes them oldest first.
     */
    private val queue = mutableListOf<WBControlRequest>()
    /**
     * Decided and rejected receipts, at most 8, dropped after 10 clock units; enqueue uses them to
     * answer a repeated ordinal.
     */
    private val receipts = mutableListOf<WBControlReceipt>()
    /**
     * Counts replays per ordinal while the request waits in the queue; decideNext removes the
     * entry.
     */
    private val retries = mutableMapOf<Long, Int>()
    private var message: String? = null
    /**
     * Token of the current permit; retiredToken is a permit cancelled while the worker may still
     * run, and permit issues nothing until discardPermit clears it.
     */
    private var outstanding: String? = null
    private var retiredToken: String? = null
    /**
     * Set by resume; offer ends the run only when the worker time equals it exactly.
     */
    private var target = 1.0
    /**
     * Set by step; permit then allows one macro and offer returns to paused.
     */
    private var requiredSingleStep = false
    /**
     * Highest ordinal taken as new; an unknown ordinal at or below it is notReplayable.
     */
    private var seenOrdinal = 0L
    /**
     * Part of context; resume from ended adds one.
     */
    private var sectionRevision = 1L
    private var budget = NumericalBudget()
    /**
     * While false, a channels action returns requiresRestart.
     */
    private var accuracyCovered = true
    /**
     * Cursor from select; snapshot reports a missing point when it is set but resolves to nothing.
     */
    private var rawCursor: WBTraceCursor? = null

    init {
        val netlist = WorkbenchNetlist.build(document)
        identity = WBSimulationIdentity(document.id, document.revision, netlist.hash, analysis)
        channels = MeasurementBinding.channels(netlist)
        // Must follow the channels assignment, since the trace is configured from that list.
        trace.configure(channels)
    }

    /**
     * Built fresh per call; requests compare it by equality, so any change to identity,
     * sectionRevision or runState turns older requests into wrongContext.
     */
    val context: WBControlContext @Synchronized get() = WBControlContext(ownerID, identity, sectionRevision, runState)

    @Synchronized
    fun initialize(state: WBWorkerState) {
        // Accepts only one initialization for the netlist hash and revision this owner was built
        // from; otherwise wbCheck receives staleRevision.
        wbCheck(
            runState == WBRunState.initializing && worker == null && retiredToken == null &&
                state.reduction.model.netlist.hash == identity.netlistHash &&
                state.reduction.model.netlist.revision == identity.revision,
            "staleRevision"
        )
        val measurement = MeasurementBinding.measure(channels, state.point, state.reduction)
        val initialPoint = WBMeasuredPoint(
            sampleIndex = 1,
            macrostepIndex = 0,
            time = 0.0,
            delta = 0.0,
            role = if (identity.analysis == WBAnalysisKind.dc) WBTimeRole.dcPoint else WBTimeRole.initial,
            event = 0,
            measurements = measurement
        )
        // The starting measurement is sample 1 at time 0 in group 1.
        trace.append(listOf(WBTraceGroup(1, listOf(initialPoint))))
        worker = state.deepCopy()
        sequence = 2
        runState = if (identity.analysis == WBAnalysisKind.dc) WBRunState.ended else WBRunState.paused
    }

    @Synchronized
    fun fail(error: Throwable) {
        outstanding = null
        // The guard keeps sequence from passing terminalSequence; worker and trace are kept.
        if (sequence < terminalSequence) sequence += 1
        runState = WBRunState.failed
        message = error.localizedMessage
    }

    @Synchronized
    fun snapshot(): WBSimulationSnapshot {
        val selected = TraceSelection.select(rawCursor, identity, trace)
        val missing = rawCursor != null && selected == null
        // A stale session reports no plots and no point; otherwise only active channels are
        // reduced.
        val reductions = if (runState == WBRunState.stale) emptyMap()
        else channels.filter { it.active }.associate { it.id to TraceReduction.reduce(trace, it.id) }
        return WBSimulationSnapshot(
            context = context,
            sequence = sequence,
            point = if (runState == WBRunState.stale) null else selected,
            state = runState,
            channels = channels.toList(),
            plots = reductions,
            firstTime = trace.firstSample?.let(trace::point)?.time,
            lastTime = trace.lastSample?.let(trace::point)?.time,
            lostRows = trace.removedRows,
            message = if (missing) "Dieser Messpunkt ist nicht mehr vorhanden." else message,
            target = target,
            macroCount = worker?.macro ?: 0L,
            attempts = worker?.attempts ?: 0L,
            traceBytes = trace.allocatedPayloadBytes
        )
    }

    @Synchronized
    fun select(cursor: WBTraceCursor?) {
        rawCursor = cursor
    }

    @Synchronized
    fun enqueue(input: WBControlRequest, now: Double = WBMonotonicClock.now): WBControlReceipt {
        // Copying the selection into an unmodifiable list keeps later changes to the caller's list
        // from altering a queued request and the equality checks on replays.
        val request = input.copy(
            action = (input.action as? WBControlAction.channels)
                ?.let { WBControlAction.channels(Collections.unmodifiableList(it.selected.toList())) } ?: input.action
        )
        receipts.removeAll { now - it.decidedAt >= 10.0 }
        if (request.owner != ownerID) return enqueueResponse(request, now, WBControlCode.wrongContext)
        // Example: ordinal 5 queued with registeredAt 100; resent unchanged at 101 it is
        // notReplayable, at 103 it is counted once and pending, at 104 notReplayable again.
        receipts.firstOrNull { it.request.ordinal == request.ordinal }?.let { old ->
            return if (old.request != request) enqueueResponse(request, now, WBControlCode.changedRequest)
            else old.copy(historical = true)
        }
        queue.firstOrNull { it.ordinal == request.ordinal }?.let { old ->
            if (old != request) return enqueueResponse(request, now, WBControlCode.changedRequest)
            if (now - old.registeredAt < 2.0) return enqueueResponse(request, now, WBControlCode.notReplayable)
            val retries = this.retries[request.ordinal] ?: 0
            if (retries >= 1) return enqueueResponse(request, now, WBControlCode.notReplayable)
            this.retries[request.ordinal] = retries + 1
            return enqueueResponse(request, now, WBControlCode.pending)
        }
        // Ordinals must rise; seenOrdinal moves before the queue-size check, so a queueFull
        // rejection still uses up the ordinal, and its stored receipt answers a resend.
        if (request.ordinal <= seenOrdinal) return enqueueResponse(request, now, WBControlCode.notReplayable)
        seenOrdinal = request.ordinal
        if (queue.size >= 8) return rejectEnqueue(request, now, WBControlCode.queueFull)
        // Accepted only for now in [registeredAt, registeredAt + 5): with registeredAt 10, now 9.9
        // and 15 expire, 14.99 is queued.
        if (request.registeredAt.isFinite() && !(now < request.registeredAt) &&
            !(now >= request.registeredAt + 5.0)
        ) {
            queue += request
            return enqueueResponse(request, now, WBControlCode.pending)
        }
        return rejectEnqueue(request, now, WBControlCode.expired)
    }

    @Synchronized
    fun decideNext(now: Double = WBMonotonicClock.now): WBControlReceipt? {
        // Null means nothing is queued.
        if (queue.isEmpty()) return null
        val request = queue.removeAt(0)
        // The sequence saturates at terminalSequence; afterwards only a reset is accepted.
        if (sequence >= (1L shl 53) - 2 && runState != WBRunState.terminal) {
            sequence = terminalSequence
            runState = WBRunState.terminal
            outstanding = null
            budget.cancel()
        }
        var code: WBControlCode
        // Checks run in order. With sequence 7, a pause naming 5 goes on, a resume naming 5 is
        // staleVersion, and any action naming 8 is staleVersion.
        when {
            now >= request.registeredAt + 5.0 -> code = WBControlCode.expired
            request.context != context -> code = WBControlCode.wrongContext
            request.expectedSequence > sequence -> code = WBControlCode.staleVersion
            (request.action != WBControlAction.pause && request.action != WBControlAction.abort) &&
                request.expectedSequence != sequence -> code = WBControlCode.staleVersion
            runState == WBRunState.terminal -> code =
                if (request.action == WBControlAction.reset && request.expectedSequence == terminalSequence) {
                    resetSession()
                    WBControlCode.applied
                } else WBControlCode.terminal
            else -> code = try {
                apply(request.action)
            } catch (e: WBError) {
                if (e.code == "capacity") WBControlCode.capacity else WBControlCode.wrongState
            } catch (e: Exception) {
                WBControlCode.wrongState
            }
        }
        // The receipt carries the sequence after the action, and the oldest receipts go first
        // beyond 8.
        val receipt = WBControlReceipt(request, code, sequence, now)
        receipts += receipt
        while (receipts.size > 8) receipts.removeAt(0)
        retries.remove(request.ordinal)
        return receipt
    }

    private fun apply(action: WBControlAction): WBControlCode {
        when (action) {
            // Pause needs running; abort also works from paused. Retiring the token makes offer
            // reject the running batch and blocks permit until discardPermit.
            WBControlAction.pause, WBControlAction.abort -> {
                if (runState != WBRunState.running &&
                    !(action == WBControlAction.abort && runState == WBRunState.paused)
                ) return WBControlCode.wrongState
                retiredToken = outstanding ?: retiredToken
                outstanding = null
                budget.cancel()
                budget = NumericalBudget()
                identity = identity.copy(controlGeneration = identity.controlGeneration + 1)
                runState = if (action == WBControlAction.pause) WBRunState.paused else WBRunState.ended
                sequence += 1
            }
            is WBControlAction.resume -> {
                val state = worker ?: return WBControlCode.wrongState
                val newTarget = action.target
                if (runState !in setOf(WBRunState.paused, WBRunState.ended) || !newTarget.isFinite() ||
                    newTarget <= state.point.time || newTarget - state.point.time > 1.0
                ) return WBControlCode.wrongState
                if (runState == WBRunState.ended) {
                    identity = identity.copy(segment = identity.segment + 1)
                    sectionRevision += 1
                }
                target = newTarget
                requiredSingleStep = false
                identity = identity.copy(controlGeneration = identity.controlGeneration + 1)
                runState = WBRunState.running
                sequence += 1
            }
            WBControlAction.step -> {
                // Only from paused; the next permit is limited to one macro.
                if (runState != WBRunState.paused || worker == null) return WBControlCode.wrongState
                requiredSingleStep = true
                identity = identity.copy(controlGeneration = identity.controlGeneration + 1)
                runState = WBRunState.running
                sequence += 1
            }
            is WBControlAction.switchState -> {
                val current = worker ?: return WBControlCode.wrongState
                if (runState !in setOf(WBRunState.running, WBRunState.paused)) return WBControlCode.wrongState
                // The switch is computed before any field changes, so a throw here leaves the
                // session as it was.
                val next = SimulationWorker.switching(current, action.partID, action.closed, channels, budget)
                trace.append(listOf(next.group))
                worker = next.state
                identity = identity.copy(controlGeneration = identity.controlGeneration + 1)
                sequence += 1
                // The switch is applied here under the lock. Retiring the token and bumping
                // identity makes a running batch's result unacceptable.
                budget.cancel()
                budget = NumericalBudget()
                retiredToken = outstanding ?: retiredToken
                outstanding = null
            }
            is WBControlAction.channels -> {
                if (!accuracyCovered) return WBControlCode.requiresRestart
                val selected = action.selected
                // The selection must hold at most 8 distinct known ids.
                if (selected.size > 8 || selected.toSet().size != selected.size ||
                    (selected.isNotEmpty() && selected.any { identifier -> channels.none { it.id == identifier } })
                ) return WBControlCode.capacity
                val maximum = channels.maxOfOrNull { it.generation } ?: 0L
                if (maximum >= 0xFFFF_FFFFL) return WBControlCode.terminal
                // A newly active channel gets generation maximum + 1: with generations 3 and 5, it
                // gets 6; others keep theirs.
                val next = channels.map {
                    val active = selected.contains(it.id)
                    it.copy(
                        active = active,
                        generation = if (active && !it.active) maximum + 1 else it.generation
                    )
                }
                // Configured before channels is replaced, so a throw keeps the old list.
                trace.configure(next)
                channels = next
                identity = identity.copy(configuration = identity.configuration + 1)
                sequence += 1
                outstanding = null
            }
            WBControlAction.reset -> resetSession()
        }
        return WBControlCode.applied
    }

    /**
     * Gives new session and trace ids and resets counters to 1; worker becomes null, so initialize
     * is needed again. channels, ownerID, queue, receipts and seenOrdinal are kept.
     */
    private fun resetSession() {
        budget.cancel()
        budget = NumericalBudget()
        retiredToken = outstanding ?: retiredToken
        outstanding = null
        identity = identity.copy(
            session = UUID.randomUUID().toString(),
            trace = UUID.randomUUID().toString(),
            traceGeneration = 1,
            controlGeneration = 1,
            segment = 1,
            configuration = 1
        )
        sequence = 1
        sectionRevision = 1
        worker = null
        runState = WBRunState.initializing
        message = null
        rawCursor = null
        trace = TraceBuffer(trace.capacity)
        try {
            trace.configure(channels)
        } catch (e: Exception) {
        }
    }

    @Synchronized
    fun permit(maximumMacros: Int = 8): WBWorkPermit? {
        val state = worker
        return if (state == null || queue.isNotEmpty() || outstanding != null ||
            retiredToken != null || sequence >= (1L shl 53) - 2 ||
            runState != WBRunState.running
        ) null
        else UUID.randomUUID().toString().let { token ->
            outstanding = token
            WBWorkPermit(
                token, identity, sequence, state.deepCopy(),
                channels.toList(), target, if (requiredSingleStep) 1 else maximumMacros, budget
            )
        }
    }

    @Synchronized
    fun offer(packet: WBPreparedBatch) {
        val last = packet.groups.lastOrNull()?.rows?.lastOrNull()
        // The batch must come from the current permit and identity, advance sequence by exactly
        // one, and end on a row whose sample and bitwise time match the returned state, never
        // earlier than the stored worker time.
        wbCheck(
            queue.isEmpty() && packet.producer == "confirmedSolver" &&
                packet.token == outstanding && packet.identity == identity &&
                packet.sequence == sequence + 1 && sequence < (1L shl 53) - 2 &&
                runState == WBRunState.running && last != null &&
                last.sampleIndex == packet.state.sample &&
                last.time.toRawBits() == packet.state.point.time.toRawBits() &&
                packet.state.point.time >= (worker?.point?.time ?: 0.0),
            "staleRevision"
        )
        trace.append(packet.groups)
        worker = packet.state.deepCopy()
        sequence = packet.sequence
        outstanding = null
        // A single step always pauses; otherwise the run ends only on exact arrival at target.
        if (requiredSingleStep) {
            runState = WBRunState.paused
            requiredSingleStep = false
        } else if (packet.state.point.time == target) runState = WBRunState.ended
    }

    @Synchronized
    fun discardPermit(token: String) {
        // Called with the permit's token; clearing retiredToken lets permit issue work again.
        if (outstanding == token) outstanding = null
        if (retiredToken == token) retiredToken = null
    }

    @Synchronized
    fun invalidateDocument() {
        budget.cancel()
        outstanding = null
        // Among the actions, only reset moves runState out of stale; snapshot hides point and
        // plots meanwhile.
        runState = WBRunState.stale
        identity = identity.copy(controlGeneration = identity.controlGeneration + 1)
        sequence += 1
        message = "Schaltung geändert. Bitte neu starten."
    }

    @Synchronized
    fun suspend() {
        budget.cancel()
        budget = NumericalBudget()
        retiredToken = outstanding ?: retiredToken
        outstanding = null
        identity = identity.copy(controlGeneration = identity.controlGeneration + 1)
        sequence += 1
        if (runState == WBRunState.running) runState = WBRunState.paused
        queue.clear()
        message = "Messung angehalten."
    }

    /**
     * Not stored in receipts, so a resend is checked again.
     */
    private fun enqueueResponse(request: WBControlRequest, now: Double, code: WBControlCode): WBControlReceipt =
        WBControlReceipt(request, code, sequence, now)

    /**
     * Stored, so a resend of the same request returns this receipt as historical.
     */
    private fun rejectEnqueue(request: WBControlRequest, now: Double, code: WBControlCode): WBControlReceipt =
        enqueueResponse(request, now, code).also { receipt ->
            receipts += receipt
            while (receipts.size > 8) receipts.removeAt(0)
        }

}
