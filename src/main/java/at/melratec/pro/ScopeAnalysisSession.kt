/*
 * Holds the state of one scope analysis and runs its calculations on a worker thread. The state is
 * a frozen set of traces, the selected and compared channel, the view window, the cursors and the
 * trigger settings. capture fixes a snapshot, repairs the channel choice and goes through
 * changeChannel to recalculate. recalculate and findTrigger submit work to the executor and hand
 * results back through dispatch. A generation counter, bumped by cancel, makes results from
 * superseded requests be dropped, and onChange tells the view to redraw.
 */
package at.melratec.pro

import at.melratec.rechenkern.WBSample
import at.melratec.rechenkern.WBScopeEdge
import at.melratec.rechenkern.WBScopeTrace
import at.melratec.rechenkern.WBScopeWindow
import at.melratec.rechenkern.WorkbenchScopeAnalysis
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 * dispatch gets closures from worker threads and must run them where the session's other methods
 * are called, because the fields are not synchronized and the generation check relies on that.
 */
class ScopeAnalysisSession(
    private val worker: ExecutorService,
    private val dispatch: (() -> Unit) -> Unit,
) {
    /**
     * The frozen data the analysis works on; it is null after invalidate or after a capture that
     * found no usable traces.
     */
    var snapshot: ScopeAnalysisSnapshot? = null
        private set
    /**
     * An empty or unknown id is replaced by the first trace's id on the next capture.
     */
    var selectedID = ""
    /**
     * An empty string means no comparison; it is kept different from selectedID by capture,
     * changeChannel and recalculate.
     */
    var comparedID = ""
    /**
     * The default range applies until changeChannel sets the window from fullWindow.
     */
    var window = WBScopeWindow(0.0, 1.0)
    /**
     * This value is passed unchanged as the gap limit to the analysis and trigger search, and is
     * overwritten from the acquisition configuration when one exists.
     */
    var maximumGap = 0.1
    var cursorA = 0.0
    var cursorB = 1.0
    /**
     * The level is kept as typed text and parsed in findTrigger.
     */
    var triggerLevel = "0"
    var triggerEdge = WBScopeEdge.rising
    var result: ScopeAnalysisResult? = null
        private set
    /**
     * Busy is set when a calculation is submitted, and cleared when its result arrives or on
     * cancel.
     */
    var busy = false
        private set
    var message: String? = null
        private set
    var triggerMessage: String? = null
        private set
    var onChange: () -> Unit = {}

    /**
     * Each job records this value as its token and discards its result if the value has moved on
     * by the time the result is dispatched.
     */
    private var generation = 0
    private var job: Future<*>? = null
    private var triggerJob: Future<*>? = null

    /**
     * This is null when there is no snapshot or selectedID names no trace in it.
     */
    val trace: WBScopeTrace?
        get() = snapshot?.traces?.firstOrNull { it.id == selectedID }

    /**
     * The acquisition window wins; otherwise the range spans the selected trace's first to last
     * sample, so samples at 0.0 and 0.02 give 0.0..0.02, and a zero or negative span gives null.
     */
    val fullWindow: WBScopeWindow?
        get() = snapshot?.acquisitionWindow
            ?: trace?.samples
                ?.let {
                    // Because let is inline, this return leaves the whole getter with null when
                    // the trace has no samples.
                    val start = it.firstOrNull() ?: return null
                    val end = it.last()
                    if (end.time > start.time) WBScopeWindow(start.time, end.time) else null
                }

    /**
     * Every path ends in invalidate or changeChannel, so the view is always notified.
     */
    fun capture(live: WorkshopSnapshot?, calculable: Boolean) {
        if (live == null || !calculable) {
            invalidate("Die aktuelle Schaltung ist nicht berechenbar.")
            return
        }

        // With acquisition enabled, a capture is accepted only if it was taken for the current
        // document id and revision, so a capture from before an edit is never analysed.
        if (live.acquisition.isEnabled) {
            val capture = live.acquisition.snapshot
            if (capture == null
                || capture.context.documentID != live.document.id
                || capture.context.revision != live.document.revision
            ) {
                invalidate("Noch keine vollständige Triggeraufnahme. Lass die Aufnahme laufen oder schalte erneut scharf.")
                return
            }

            // The capture's window end serves as the snapshot time, and its window becomes the
            // full window.
            snapshot = ScopeAnalysisSnapshot(
                documentID = live.document.id,
                revision = live.document.revision,
                time = capture.window.end,
                traces = capture.traces,
                acquisitionWindow = capture.window,
            )
            if (snapshot!!.traces.none { it.id == selectedID }) {
                selectedID = snapshot!!.traces.first().id
            }
            // The comparison is cleared when it is missing from the new traces or would equal the
            // selection.
            if (snapshot!!.traces.none { it.id == comparedID && it.id != selectedID }) {
                comparedID = ""
            }
            live.acquisition.configuration?.let { maximumGap = it.maximumGap }
            changeChannel()
            return
        }

        // Without acquisition, the traces recorded live are frozen instead.
        snapshot = ScopeAnalysisSnapshot.capture(live)
        if (snapshot == null) {
            invalidate("Noch kein gültiger Verlauf. Lass die Zeit etwas laufen und aktualisiere dann.")
            return
        }

        if (snapshot!!.traces.none { it.id == selectedID }) {
            selectedID = snapshot!!.traces.first().id
        }
        if (snapshot!!.traces.none { it.id == comparedID && it.id != selectedID }) {
            comparedID = ""
        }
        changeChannel()
    }

    /**
     * This resets the window to the full range and puts cursor A at its start and B at its end; if
     * fullWindow is null, the old window and cursors stay.
     */
    fun changeChannel() {
        if (comparedID == selectedID) comparedID = ""
        fullWindow?.let {
            window = it
            cursorA = it.start
            cursorB = it.end
        }
        recalculate()
    }

    /**
     * Running work is cancelled before the outputs are cleared, so an older job cannot fill them
     * afterwards.
     */
    fun recalculate() {
        cancel()
        result = null
        message = null
        triggerMessage = null
        val current = snapshot
        val selected = trace
        if (current == null || selected == null) {
            onChange()
            return
        }

        // The inputs are copied into locals so the worker uses the values from submit time, even
        // if the view edits the fields while it runs.
        val token = generation
        val selectedWindow = window
        val limit = maximumGap
        // The compared trace is resolved here and never equals the selected one.
        val compared = current.traces.firstOrNull { it.id == comparedID && it.id != selectedID }
        busy = true
        job = worker.submit {
            val value = ScopeAnalysisResult.calculate(
                selected,
                compared,
                current.traces,
                selectedWindow,
                limit,
            )
            // cancel(true) interrupts the thread; an interrupted job posts nothing.
            if (Thread.currentThread().isInterrupted) return@submit
            dispatch {
                // A job can finish before it is interrupted, so this token check is what finally
                // discards results from a superseded request.
                if (generation != token) return@dispatch
                result = value
                busy = false
                job = null
                onChange()
            }
        }
        // This immediate notification lets the view show the busy state while the worker runs.
        onChange()
    }

    /**
     * The snapshot is dropped and the reason is shown in place of results.
     */
    fun invalidate(reason: String) {
        cancel()
        snapshot = null
        result = null
        message = reason
        triggerMessage = null
        onChange()
    }

    /**
     * This runs no onChange itself, so callers that need a redraw notify afterwards.
     */
    fun cancel() {
        generation += 1
        job?.cancel(true)
        job = null
        triggerJob?.cancel(true)
        triggerJob = null
        busy = false
    }

    /**
     * Returns the selected trace's cursor sample at the given time within the window, with
     * exceptions from the analysis turned into null so no readout is shown.
     */
    fun sample(time: Double): WBSample? = trace?.let {
        try {
            WorkbenchScopeAnalysis.cursor(it.samples, time, window)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Only a previous trigger search is cancelled and the generation is not bumped, so a running
     * recalculate continues alongside.
     */
    fun findTrigger() {
        triggerJob?.cancel(true)
        triggerJob = null
        triggerMessage = null
        val selected = trace
        // A comma is accepted as the decimal separator, so "1,5" is read as 1.5; infinite or
        // unparsable levels are rejected.
        val level = triggerLevel.replace(",", ".").toDoubleOrNull()
        if (selected == null || level == null || !level.isFinite()) {
            triggerMessage = "Gib einen gültigen Pegel in Volt ein."
            onChange()
            return
        }

        // A later cancel from a new capture, a channel change or closing the sheet moves the
        // generation past this token.
        val token = generation
        // The text and the edge are recorded so the result can be discarded if either changed
        // while searching.
        val levelAtSearchStart = triggerLevel
        val edgeAtSearchStart = triggerEdge
        val selectedWindow = window
        val limit = maximumGap
        triggerJob = worker.submit {
            // Exceptions are wrapped in a Result so the failure is reported on the dispatch thread
            // rather than lost in the worker.
            val outcome = try {
                Result.success(
                    WorkbenchScopeAnalysis.trigger(
                        selected.samples,
                        level,
                        edgeAtSearchStart,
                        selectedWindow,
                        limit,
                    )
                )
            } catch (e: Exception) {
                Result.failure(e)
            }
            if (Thread.currentThread().isInterrupted) return@submit
            dispatch {
                if (generation != token) return@dispatch
                outcome
                    .onSuccess { crossing ->
                        // Level or edge changed during the search, so the result no longer applies.
                        if (triggerLevel != levelAtSearchStart || triggerEdge != edgeAtSearchStart) return@dispatch
                        // A found crossing moves only cursor A; window, cursor B and the
                        // calculated result stay as they are.
                        if (crossing != null) {
                            cursorA = crossing.time
                            triggerMessage = "Cursor A steht auf der ersten Probe nach der Flanke."
                        } else {
                            triggerMessage = "Keine passende Flanke im gewählten Fenster."
                        }
                    }
                    .onFailure { triggerMessage = ScopeIssueText.of(it) }
                triggerJob = null
                onChange()
            }
        }
        onChange()
    }
}
