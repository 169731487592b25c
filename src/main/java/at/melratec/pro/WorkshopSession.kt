/*
 * Runs a transient simulation of a workbench document and records per-channel traces and a scope
 * acquisition alongside it. The document, engine and current frame always change together:
 * `advance` steps the engine, while `toggle`, `restart` and `replace` build a new engine and
 * frame. After each change, `record` folds the frame into the traces, and `accept` feeds the armed
 * acquisition. Document edits call `invalidateScope`, which bumps the generation passed in every
 * acquisition context. Each public call returns a fresh `WorkshopSnapshot`.
 */
package at.melratec.pro

import at.melratec.rechenkern.WBFlowField
import at.melratec.rechenkern.WBKind
import at.melratec.rechenkern.WBMeasurementStatus
import at.melratec.rechenkern.WBSample
import at.melratec.rechenkern.WBSampleHistory
import at.melratec.rechenkern.WBScopeAcquisition
import at.melratec.rechenkern.WBScopeAcquisitionConfiguration
import at.melratec.rechenkern.WBScopeAcquisitionContext
import at.melratec.rechenkern.WBScopeAcquisitionIssue
import at.melratec.rechenkern.WBScopeChannel
import at.melratec.rechenkern.WBScopeSampleBatch
import at.melratec.rechenkern.WBTransientEngine
import at.melratec.rechenkern.WBTransientFrame
import at.melratec.rechenkern.WorkbenchDocument
import at.melratec.rechenkern.WorkshopScope
import kotlin.math.min

class WorkshopSession(document: WorkbenchDocument) {
    /**
     * Edits never mutate this document in place; `toggle` and `replace` assign a new document
     * object instead.
     */
    private var source = document.deepCopy()
    private var engine = WBTransientEngine(source)
    private var frame = engine.snapshot()
    /**
     * Keyed by scope part id; a channel's entry is dropped whenever its reading is not defined.
     */
    private val traces = mutableMapOf<String, List<WBSample>>()
    private var acquisition = WBScopeAcquisition()
    /**
     * Incremented only by `invalidateScope` and sent with every arm and ingest context, so
     * contexts before and after an edit carry different generations.
     */
    private var acquisitionGeneration = 0L
    /**
     * Shown in snapshots as `inputIssue`; cleared by a successful arm, by `showLive` and by
     * `invalidateScope`.
     */
    private var acquisitionIssue: String? = null

    val time: Double get() = frame.time
    /**
     * A part whose kind is null counts as not dynamic.
     */
    val dynamic: Boolean get() = source.parts.any { it.kind?.isDynamic == true }

    init {
        // Seeds the traces with the initial frame's readings.
        record(frame)
    }

    fun snapshot(): WorkshopSnapshot = WorkshopSnapshot(
        document = source.deepCopy(),
        frame = frame,
        traces = traces.mapValues { (_, value) -> value.toList() },
        acquisition = ScopeAcquisitionView(
            state = acquisition.state,
            configuration = acquisition.configuration,
            snapshot = acquisition.snapshot,
            inputIssue = acquisitionIssue
        )
    )

    fun advance(duration: Double): WorkshopSnapshot {
        // Zero is allowed and still records and feeds the current frame.
        require(duration.isFinite() && duration >= 0.0)
        frame = engine.advance(duration, true)
        // Traces are recorded before the acquisition sees the frame.
        record(frame)
        accept(frame)
        return snapshot()
    }

    private fun scopeChannels(): List<WBScopeChannel> = source.parts
        .filter { it.kind == WBKind.scope }
        .map { WBScopeChannel(it.id, it.label, "V") }

    fun armScope(configuration: WBScopeAcquisitionConfiguration): WorkshopSnapshot {
        // When this check fails, only the message is set and the acquisition itself is left
        // untouched.
        if (!dynamic || frame.readings.isEmpty()) {
            acquisitionIssue = "Für die Aufnahme wird ein gültiger Zeitverlauf benötigt."
            return snapshot()
        }
        try {
            acquisition.arm(
                configuration = configuration,
                context = WBScopeAcquisitionContext(source.id, source.revision, acquisitionGeneration),
                channels = scopeChannels(),
                time = time
            )
            acquisitionIssue = null
        } catch (issue: WBScopeAcquisitionIssue) {
            acquisitionIssue = ScopeAcquisitionText.issue(issue)
            return snapshot()
        }
        // Feeds a frame rebuilt from the current readings, so a freshly armed acquisition gets its
        // first sample at the arm time.
        accept(WBTransientFrame(source.id, source.revision, time, frame.readings, WBFlowField(null)))
        return snapshot()
    }

    fun stopScope(): WorkshopSnapshot {
        acquisition.stop()
        return snapshot()
    }

    fun showLiveScope(): WorkshopSnapshot {
        acquisition.showLive()
        acquisitionIssue = null
        return snapshot()
    }

    private fun invalidateScope() {
        acquisitionGeneration += 1
        acquisition.invalidate()
        acquisitionIssue = null
    }

    private fun accept(frame: WBTransientFrame) {
        // Each scope channel contributes one sample at `frame.time`, added to any batch the engine
        // already attached to the frame.
        if (!acquisition.isEnabled) return
        val fragment = WBScopeSampleBatch(frame.acquisitionSamples?.sourceStartTime).also { batch ->
            frame.acquisitionSamples?.let(batch::merge)
        }
        for (channel in scopeChannels()) {
            val measurement = frame.readings[channel.id]
            val value = measurement?.value
            // A scope channel without a defined reading makes the whole acquisition unusable.
            if (measurement?.status != WBMeasurementStatus.defined || value == null) {
                acquisition.invalidate(WBScopeAcquisitionIssue(
                    WBScopeAcquisitionIssue.Code.unavailableChannel,
                    channel.name
                ))
                return
            }
            fragment.append(WBSample(frame.time, value), channel.id)
        }
        try {
            acquisition.ingest(
                fragment,
                WBScopeAcquisitionContext(frame.documentID, frame.revision, acquisitionGeneration),
                frame.time
            )
        } catch (_: Exception) {
            // Any failure inside ingest is reported only as invalid samples; the original
            // exception is dropped.
            acquisition.invalidate(WBScopeAcquisitionIssue(WBScopeAcquisitionIssue.Code.invalidSamples))
        }
    }

    fun advanceTo(target: Double): WorkshopSnapshot {
        // A target equal to the current time returns at once without stepping.
        require(target >= time && target.isFinite())
        var steps = 0
        while (time < target) {
            val old = time
            // Steps are at most 1.0 long; from 0.0 to 2.5 this gives 1.0, 1.0 and then 0.5, three
            // steps in all.
            advance(min(1.0, target - time))
            steps += 1
            // Stops with an exception if the engine fails to move time forward or more than 20,000
            // steps are needed.
            check(time > old && steps < 20_000)
        }
        return snapshot()
    }

    fun toggle(partID: String): WorkshopSnapshot {
        val part = source.part(partID) ?: throw IllegalArgumentException("Bauteil fehlt")
        val kind = part.kind
        require(kind?.isSwitch == true && WorkshopScope.isVisibleModel(part.model))
        val change = when (kind) {
            WBKind.pushButton, WBKind.stopButton -> "pressed" to (!part.pressed)
            // Only position 1 moves to 2; any other position, including 2, goes to 1.
            WBKind.changeover -> "position" to if (part.switchPosition == 1) 2.0 else 1.0
            WBKind.switchDevice -> "closed" to (!part.closed)
            else -> throw IllegalArgumentException("Nicht schaltbar")
        }
        val next = source.deepCopy()
        next.part(partID)!!.parameters += change
        next.revision += 1
        // The previous engine is handed to the new one, unlike in `restart`.
        val nextEngine = WBTransientEngine(next, engine)
        val nextFrame = nextEngine.snapshot()
        // State is assigned only after the new engine and frame were built without error, so a
        // failure leaves the session unchanged.
        source = next
        engine = nextEngine
        frame = nextFrame
        invalidateScope()
        record(frame)
        return snapshot()
    }

    fun restart(): WorkshopSnapshot {
        // The same document is restarted from a new engine that gets no previous engine, and every
        // trace is cleared.
        val nextEngine = WBTransientEngine(source)
        val nextFrame = nextEngine.snapshot()
        engine = nextEngine
        frame = nextFrame
        traces.clear()
        invalidateScope()
        record(frame)
        return snapshot()
    }

    fun replace(document: WorkbenchDocument): WorkshopSnapshot {
        val next = document.deepCopy()
        val nextEngine = WBTransientEngine(next, engine)
        val nextFrame = nextEngine.snapshot()
        source = next
        engine = nextEngine
        frame = nextFrame
        // Traces are kept only for part ids that still exist; the revision is not bumped here,
        // unlike in `toggle`.
        traces.keys.retainAll(source.parts.map { it.id }.toSet())
        invalidateScope()
        record(frame)
        return snapshot()
    }

    private fun record(frame: WBTransientFrame) {
        source.parts
            .filter { it.kind == WBKind.scope }
            .forEach { part ->
                val measurement = frame.readings[part.id]
                if (measurement?.status != WBMeasurementStatus.defined) {
                    traces.remove(part.id)
                    return@forEach
                }
                // Samples attached by the acquisition are used only when they carry no issue;
                // otherwise the frame's retained samples are used.
                val inline = frame.acquisitionSamples?.takeIf { it.issue == null }
                    ?.channels?.get(part.id)
                val retained = inline ?: frame.samples[part.id].orEmpty()
                traces[part.id] = WBSampleHistory.merging(
                    traces[part.id].orEmpty(),
                    retained + WBSample(frame.time, measurement.value!!),
                    frame.time
                )
            }
    }
}
