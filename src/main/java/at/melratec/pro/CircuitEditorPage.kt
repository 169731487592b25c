/*
 * Runs the editor screen for one saved circuit. It has a header with undo and redo, a drawing
 * canvas with a simulation overlay, a collapsible scope panel and a filterable parts palette.
 * Every edit goes through change or history: they set the pending flag, ask the workspace to apply
 * the edit asynchronously, and land in receive, which installs the new state, redraws the canvas
 * and feeds the simulation runtime. Runtime snapshots arrive through show and failure, and stale
 * revisions are dropped. The host calls create first, then resume and pause with the lifecycle,
 * orientationChanged on rotation, allowBack before leaving, and close at the end.
 */
package at.melratec.pro

import android.animation.ValueAnimator
import android.app.Activity
import android.content.ClipData
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner

import at.melratec.rechenkern.WBError
import at.melratec.rechenkern.WBKind
import at.melratec.rechenkern.WBPart
import at.melratec.rechenkern.WBPoint
import at.melratec.rechenkern.WorkbenchDocument
import at.melratec.rechenkern.WorkbenchModelRegistry
import at.melratec.rechenkern.WorkbenchParameterParser
import at.melratec.rechenkern.WorkshopExercise
import at.melratec.rechenkern.WorkshopExerciseEvaluator
import at.melratec.rechenkern.WorkshopScope

import java.util.Locale
import java.util.concurrent.Executors

/**
 * Holds all views and asynchronous state for the circuit named by id. navigate opens another
 * screen with an argument and is used to jump to a duplicated circuit; back leaves this screen.
 */
class CircuitEditorPage(
    private val activity: Activity,
    private val workspace: WorkshopWorkspace,
    private val id: String,
    private val navigate: (String, String) -> Unit,
    private val back: () -> Unit,
) : AutoCloseable {
    private val ui = WorkshopUI(activity)
    /**
     * Main-thread handler: runtime callbacks and review results are posted through it, and close
     * removes anything still queued.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val canvas = CircuitCanvas(activity).apply { tag = "editor_canvas"; setEditable(true) }
    private val title = ui.text("Schaltung", 16, bold = true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    /**
     * The status line under the title; setPending and the failure branch of receive overwrite this
     * initial text.
     */
    private val saved = ui.text("Wird geöffnet …", 11, color = ui.theme.muted).apply { tag = "editor_saved" }
    private val selection = EditorSelectionBar(activity).apply { setLayerType(View.LAYER_TYPE_HARDWARE, null) }
    private val message = ui.text("", 12, color = ui.theme.muted).apply {
        visibility = View.GONE
        setPadding(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(4))
        tag = "editor_message"
    }
    private val time = ui.text("0,00 s", 12, bold = true)
    private val scope = ScopePlot(activity).apply { tag = "editor_scope" }
    private val scopePanel = ui.column().apply { visibility = View.GONE; setBackgroundColor(ui.theme.surface) }
    private val acquisitionState = ui.text("", 12).apply {
        visibility = View.GONE
        setPadding(ui.dp(12), 0, ui.dp(12), ui.dp(2))
        tag = "circuit-scope-acquisition-state"
    }
    private val acquisitionTrigger = ui.text("", 12, color = ui.theme.muted).apply {
        visibility = View.GONE
        setPadding(ui.dp(12), 0, ui.dp(12), ui.dp(6))
        tag = "circuit-scope-acquisition-trigger"
    }
    private val undo = ui.round("undo", "Rückgängig") { history(false) }.apply { tag = "editor_undo" }
    private val redo = ui.round("redo", "Wiederholen") { history(true) }.apply { tag = "editor_redo" }
    /**
     * Does nothing until the first successful receive has created the runtime; afterwards it flips
     * playing and refreshes the icon.
     */
    private val play = ui.round("pause", "Simulation anhalten") { runtime?.let { it.play(!it.playing); playState() } }
    private val parts = ui.row()
    private val root = ui.column()
    /**
     * Assigned in create from CircuitEditorLayout.adopt; while null, orientationChanged only
     * refits sheets.
     */
    private var rotation: EditorRotation? = null
    private val exercisePanel = ui.row()
    private val app = activity.application as LearningApp
    /**
     * True while a workspace open, edit, history, copy or trash call is outstanding; edits, undo,
     * redo, the menu, the parameter form and palette insertion all refuse to start while it is
     * set.
     */
    private var pending = false
    /**
     * Current palette filter; it must equal one of the filter button labels, and any label not
     * matched in populatePalette shows every model.
     */
    private var group = "Alle"
    /**
     * Last state the workspace returned successfully; null until the first open succeeds.
     */
    private var current: WorkshopWorkspace.State? = null
    private var runtime: WorkshopRuntime? = null
    /**
     * Last snapshot shown on the canvas; the analysis sheet only gets it while its revision equals
     * the current document's.
     */
    private var published: WorkshopSnapshot? = null
    /**
     * Part ID returned by WorkbenchEditing.add inside an edit action; receive selects it after a
     * successful save and clears it on failure.
     */
    private var canvasSelectionAfter: String? = null
    /**
     * Set by resume and cleared by pause; a runtime created while inactive is not started, and
     * dismissing a sheet only restarts the simulation while active.
     */
    private var active = false
    /**
     * Set when back is requested during a save; receive calls back once that save succeeds and
     * forgets the request if it fails.
     */
    private var closeWhenSaved = false
    /**
     * Once true, every asynchronous callback from the workspace, runtime or review worker returns
     * without touching the views.
     */
    private var closed = false
    /**
     * At most one sheet is tracked; showSheet dismisses the previous one before tracking the next.
     */
    private var sheet: WorkshopSheet? = null
    private var sheetPausesSimulation = false
    private var acquisitionSheet: ScopeAcquisitionSheet? = null
    private var analysisSheet: ScopeAnalysisSheet? = null
    private val reviewGate = ExerciseReviewGate()
    /**
     * One daemon thread runs exercise evaluations one at a time and is also handed to the analysis
     * sheet; close stops it with shutdownNow.
     */
    private val reviewWorker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "Werkstatt-Aufgaben").apply { isDaemon = true }
    }
    /**
     * True from the start of a review until its result is posted back; it shows "Prüft …" on the
     * check button and blocks a second review.
     */
    private var checking = false
    /**
     * Cleared by failure and set again by the next shown snapshot; the analysis sheet reads it
     * through a lambda, so it always sees the latest value.
     */
    private var calculable = true
    private var list: WorkbenchAccessibilityList? = null

    /**
     * Replaces any open sheet and by default pauses the simulation while it is open. The scope
     * sheets pass false so the simulation keeps running behind them.
     */
    private fun showSheet(value: WorkshopSheet, pauseSimulation: Boolean = true) {
        sheet?.dismiss()
        sheet = value
        sheetPausesSimulation = pauseSimulation
        if (pauseSimulation) runtime?.pause()
        // The identity check stops a sheet that was already replaced from clearing the field or
        // resuming the runtime behind the newer sheet. Resume also needs the page to be active and
        // not closed.
        value.onDismiss { if (sheet === value) { sheet = null; if (active && !closed) runtime?.resume() } }
        value.show()
    }

    /**
     * Returns false while a save is pending and remembers the request, so leaving cannot drop an
     * unsaved edit; receive then calls back after the save succeeds.
     */
    fun allowBack(): Boolean {
        if (pending) {
            closeWhenSaved = true
            return false
        }
        return true
    }

    /**
     * Resolves the exercise whose id equals the first element of the document's assignment;
     * returns null if there is no document, no assignment or no matching exercise.
     */
    private fun exercise(): WorkshopExercise? {
        val document = current?.document ?: return null
        val assignment = WorkshopExercise.assignment(document) ?: return null
        return app.exercises.exercises.firstOrNull { it.id == assignment.first }
    }

    /**
     * Builds the view tree top to bottom: header, exercise panel, canvas frame, message, selection
     * bar, scope header, scope panel and palette. It then wires canvas gestures into change, opens
     * the circuit, and hands the tree to CircuitEditorLayout, whose view is what the caller
     * attaches.
     */
    fun create(): View {
        root.addView(
            ui.row().apply {
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4))
                setBackgroundColor(ui.theme.surface)
                addView(ui.round("close", "Editor schließen") { back() })
                addView(
                    ui.column().apply {
                        addView(title)
                        addView(saved)
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                )
                addView(undo)
                addView(redo)
                addView(ui.round("more", "Schaltungsmenü") { menu() })
            },
        )
        root.addView(exercisePanel)
        root.addView(
            FrameLayout(activity).apply {
                addView(canvas, FrameLayout.LayoutParams(-1, -1))
                addView(
                    ui.row().apply {
                        tag = "editor_simulation"
                        setPadding(ui.dp(12), 0, 0, 0)
                        background = Design.rounded(ui.theme.surface, ui.dp(24), ui.theme.line)
                        addView(ui.text("●", 11, color = color(0x22C55E)))
                        addView(time)
                        addView(play)
                        addView(ui.round("restart", "Simulation neu starten") { runtime?.restart() })
                    },
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, ui.dp(48), Gravity.TOP or Gravity.START).apply { leftMargin = ui.dp(12); topMargin = ui.dp(12) },
                )
                addView(
                    ui.round("fit", "Einpassen") { canvas.fit() },
                    FrameLayout.LayoutParams(ui.dp(48), ui.dp(48), Gravity.BOTTOM or Gravity.END).apply { rightMargin = ui.dp(8); bottomMargin = ui.dp(8) },
                )
            },
            LinearLayout.LayoutParams(-1, 0, 1f),
        )
        root.addView(message)
        root.addView(selection)
        root.addView(
            ui.row().apply {
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                setPadding(ui.dp(12), 0, ui.dp(12), 0)
                setBackgroundColor(ui.theme.surface)
                addView(
                    ui.round("waveform", "Oszilloskop auf- oder zuklappen") {
                        // Only toggles visibility; the scope keeps receiving snapshots through
                        // show even while collapsed.
                        scopePanel.visibility = if (scopePanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                    }.apply { tag = "circuit-scope-toggle" },
                )
                addView(ui.text("Oszilloskop", 14, bold = true), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(ui.text("Ziehen zum Einfügen", 11, color = ui.theme.muted))
            },
        )
        scopePanel.addView(scope, LinearLayout.LayoutParams(-1, ui.dp(100)))
        scopePanel.addView(
            ui.row().apply {
                setPadding(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(6))
                addView(
                    ui.button("Aufnahme") { acquisition() }.apply {
                        tag = "circuit-scope-acquisition"
                        contentDescription = "Aufnahme einstellen"
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                        rightMargin = ui.dp(8)
                    },
                )
                addView(
                    ui.button("Auswertung") { analysis() }.apply {
                        tag = "circuit-scope-analysis"
                        contentDescription = "Auswerten und exportieren"
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                )
            },
        )
        scopePanel.addView(acquisitionState, LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT))
        scopePanel.addView(acquisitionTrigger, LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT))
        root.addView(scopePanel, LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT))
        val filters = ui.row().apply { setPadding(ui.dp(8), 0, ui.dp(8), 0) }
        // These labels double as the keys matched in populatePalette, so renaming one without the
        // other makes that filter show every model.
        listOf("Alle", "Quellen", "Passiv", "Schalten", "Messen", "Halbleiter").forEach { name ->
            filters.addView(
                ui.button(name) {
                    group = name
                    populatePalette()
                    // Restyles every filter button on each click: the chosen one gets an accent
                    // background with surface-coloured text, and the others get the wash
                    // background with accent text.
                    for (index in 0 until filters.childCount) {
                        val button = filters.getChildAt(index) as Button
                        button.isSelected = button.text == group
                        button.setTextColor(if (button.isSelected) ui.theme.surface else ui.theme.accent)
                        button.background = Design.rounded(if (button.isSelected) ui.theme.accent else ui.theme.wash, ui.dp(14))
                    }
                }.apply {
                    textSize = 12f
                    isSelected = name == group
                    tag = "palette_group_$name"
                },
                LinearLayout.LayoutParams(-2, ui.dp(44)).apply { rightMargin = ui.dp(4) },
            )
        }
        root.addView(
            ui.column().apply {
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                setBackgroundColor(ui.theme.background)
                addView(HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false; addView(filters) })
                addView(HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false; addView(parts) })
            },
        )
        // Move, connect and drop all go through change, so they are silently ignored while a save
        // is pending or before the circuit has loaded.
        canvas.setOnSelection { selection() }
        canvas.setOnMove { id, point -> change { WorkbenchEditing.move(it, setOf(id), point) } }
        canvas.setOnConnect { a, b -> change { WorkbenchEditing.connect(it, a, b) } }
        // The ID of the newly added part is kept so receive can select it once the edit has been
        // saved.
        canvas.setOnDropPart { kind, point -> change { document -> canvasSelectionAfter = WorkbenchEditing.add(document, kind, point) } }
        populatePalette()
        // Marks the page busy before opening, which disables canvas edits and undo and redo until
        // the first receive, and replaces the "Wird geöffnet …" text with the saving message.
        setPending(true)
        // The open result is dropped if the page was closed in the meantime.
        workspace.open(id) { if (!closed) receive(it) }
        // Child 2 of root is the FrameLayout holding the canvas and its overlays, because the
        // header and the exercise panel were added before it.
        val adopted = CircuitEditorLayout.adopt(root, root.getChildAt(2), exercisePanel, parts, selection)
        rotation = adopted
        adopted.apply(landscape())
        return adopted.view
    }

    /**
     * Decides orientation from the configuration's width and height in dp rather than from a
     * rotation value.
     */
    private fun landscape(): Boolean {
        val configuration = activity.resources.configuration
        return WorkshopOrientation.landscape(configuration.screenWidthDp, configuration.screenHeightDp)
    }

    /**
     * Re-lays out the adopted layout and refits both the current sheet and the accessibility
     * list's sheet.
     */
    fun orientationChanged() {
        rotation?.apply(landscape())
        sheet?.refit()
        list?.sheet?.refit()
    }

    /**
     * Replaces any open list. Its callbacks read current and the canvas selection lazily, so the
     * list follows later edits; receive and show also push refresh and measured updates into it.
     */
    private fun accessibilityList() {
        if (current == null) return
        list?.sheet?.dismiss()
        val next = WorkbenchAccessibilityList(
            ui = ui,
            document = { current?.document },
            selected = { canvas.selectedID },
            select = { id ->
                canvas.selectedID = id
                selection()
            },
            change = { done, action -> change(done, action) },
            edit = { parameters(it) },
            message = { failure(it) },
        ).show()
        // Clears the field only if this list is still the tracked one, so dismissing an older list
        // cannot clear a newer one.
        next.sheet.onDismiss { if (list === next) list = null }
        list = next
    }

    /**
     * Rebuilds all palette tiles for the current group. Each tile draws its symbol by showing an
     * uncalculated snapshot of a throwaway document that holds just that one model.
     */
    private fun populatePalette() {
        parts.removeAllViews()
        parts.setPadding(ui.dp(8), ui.dp(6), ui.dp(8), ui.dp(8))
        WorkshopScope.models.filter { kind ->
            when (group) {
                "Quellen" -> kind in listOf(WBKind.voltage, WBKind.acVoltage, WBKind.reference)
                "Passiv" -> kind in listOf(WBKind.resistor, WBKind.capacitor, WBKind.lamp)
                "Schalten" -> kind.isSwitch || kind == WBKind.relay
                "Messen" -> kind.isMeter
                "Halbleiter" -> kind == WBKind.diode || kind == WBKind.led
                else -> true
            }
        }.forEach { kind ->
            val titleHeight = kotlin.math.max(30, kotlin.math.ceil(28f * activity.resources.configuration.fontScale).toInt())
            val column = ui.column(4).apply {
                background = Design.rounded(ui.theme.surface, ui.dp(12), ui.theme.line)
                gravity = Gravity.CENTER
            }
            column.addView(
                CircuitCanvas(activity, true).apply {
                        setPaletteSymbol(true)
                        // The preview document is never saved; it exists only to give this small
                        // canvas something to draw.
                        show(WorkshopSnapshot.uncalculated(WorkbenchDocument().apply { parts += WorkbenchModelRegistry.make(kind, "", WBPoint()) }))
                },
                LinearLayout.LayoutParams(ui.dp(74), ui.dp(42)),
            )
            column.addView(
                ui.text(kind.title, 10, color = ui.theme.ink).apply {
                    maxLines = 2
                    gravity = Gravity.CENTER
                    setPadding(0, 0, 0, 0)
                    setIncludeFontPadding(false)
                    ellipsize = TextUtils.TruncateAt.END
                },
                LinearLayout.LayoutParams(-1, ui.dp(titleHeight)),
            )
            column.tag = "palette_${kind.name}"
            column.isFocusable = true
            column.isClickable = true
            column.contentDescription = "${kind.title}. Zum Einfügen auf die Zeichenfläche ziehen."
            // Long press starts a drag carrying the model name as plain text and the kind as local
            // state; returning false while pending refuses the drag.
            column.setOnLongClickListener {
                if (pending) return@setOnLongClickListener false
                column.startDragAndDrop(ClipData.newPlainText("Bauteil", kind.name), View.DragShadowBuilder(column), kind, 0)
            }
            // A tap is the non-drag alternative: it inserts the part at the canvas centre and
            // selects it after the save.
            column.setOnClickListener {
                if (!pending) {
                    val point = canvas.centerPoint()
                    change { document -> canvasSelectionAfter = WorkbenchEditing.add(document, kind, point) }
                }
            }
            // Tile height is titleHeight + 52 dp, and titleHeight is max(30, ceil(28 ×
            // fontScale)). For example, fontScale 1.3 gives ceil(36.4) = 37, so the tile is 89 dp
            // tall; at 1.0 the floor of 30 applies and the tile is 82 dp.
            parts.addView(column, LinearLayout.LayoutParams(ui.dp(86), ui.dp(titleHeight + 52)).apply { rightMargin = ui.dp(6) })
        }
    }

    /**
     * Undo and redo are enabled only when nothing is pending and the current state reports canUndo
     * or canRedo; disabled buttons are dimmed to 35 % opacity.
     */
    private fun setPending(value: Boolean) {
        pending = value
        canvas.setEditsEnabled(!value)
        saved.text = if (value) "Wird gespeichert …" else "Automatisch gespeichert"
        undo.isEnabled = !value && current?.canUndo == true
        redo.isEnabled = !value && current?.canRedo == true
        undo.alpha = if (undo.isEnabled) 1f else .35f
        redo.alpha = if (redo.isEnabled) 1f else .35f
    }

    /**
     * Silently drops the edit if a save is pending or nothing is loaded. Otherwise it invalidates
     * any running review, because the document is about to change, and sends the action to the
     * workspace. done is called after receive with the same result, and only if the page is still
     * open.
     */
    private fun change(done: ((Result<WorkshopWorkspace.State>) -> Unit)? = null, action: (WorkbenchDocument) -> Unit) {
        if (pending || current == null) return
        reviewGate.invalidate()
        checking = false
        updateExercisePanel()
        setPending(true)
        workspace.edit(id, action) {
            if (!closed) {
                receive(it)
                done?.invoke(it)
            }
        }
    }

    /**
     * Same guards and review invalidation as change, but it steps the workspace's undo history
     * backward or forward instead of applying an action.
     */
    private fun history(forward: Boolean) {
        if (pending) return
        reviewGate.invalidate()
        checking = false
        updateExercisePanel()
        setPending(true)
        workspace.history(id, forward) { if (!closed) receive(it) }
    }

    /**
     * Handles every open, edit and history result. On success it installs the state, fixes the
     * selection, redraws and feeds the runtime. On failure it keeps the last good state and only
     * reports the error.
     */
    private fun receive(result: Result<WorkshopWorkspace.State>) {
        // Clearing pending here still uses the old state for undo and redo; the second call after
        // current is assigned recomputes them from the new state.
        setPending(false)
        result.onSuccess { state ->
            current = state
            title.text = state.document.title
            // Applies the selection requested by an add, then forgets it so a later save does not
            // reselect it.
            canvasSelectionAfter?.let { canvas.selectedID = it }
            canvasSelectionAfter = null
            // Drops a selection whose ID is no longer a part or wire, for example after a delete
            // or an undo that removed it.
            if (canvas.selectedID != null && state.document.parts.none { it.id == canvas.selectedID } && state.document.wires.none { it.id == canvas.selectedID }) canvas.selectedID = null
            // Shows the edited document right away as an uncalculated snapshot, so the canvas
            // reflects the edit before the runtime delivers a calculated one.
            canvas.show(WorkshopSnapshot.uncalculated(state.document))
            selection()
            setPending(false)
            updateExercisePanel()
            list?.refresh()
            val existing = runtime
            if (existing == null) {
                // The first success creates the runtime: its session is built from the document,
                // work is posted to the main handler, snapshots go to show and errors to failure.
                // It starts only if the page is active.
                runtime = WorkshopRuntime({ WorkshopSession(state.document) }, { handler.post(it) }, { show(it) }, { failure(it) }).also { if (active) it.resume() }
            } else {
                // Later saves force the simulation to play and swap in the new document.
                existing.play(true)
                existing.replace(state.document)
            }
            playState()
            // Completes a back request that was deferred by allowBack.
            if (closeWhenSaved) {
                closeWhenSaved = false
                back()
            }
        }.onFailure { error ->
            closeWhenSaved = false
            // A failed edit also cancels the deferred back request and the pending selection, so
            // the user stays on the editor with the error shown.
            canvasSelectionAfter = null
            failure(editError(error))
            // current is null only when the very first open failed.
            saved.text = if (current == null) "Öffnen fehlgeschlagen" else "Letzter Stand gespeichert"
        }
    }

    /**
     * Discards snapshots whose revision differs from the loaded document, so late results from an
     * older document never reach the canvas or the scope.
     */
    private fun show(snapshot: WorkshopSnapshot) {
        if (closed || current?.document?.revision != snapshot.document.revision) return
        message.visibility = View.GONE
        canvas.show(snapshot)
        canvas.setReducedMotion(!ValueAnimator.areAnimatorsEnabled())
        // Canvas animation only advances while the simulation is playing.
        if (runtime?.playing == true) canvas.animate(0.034)
        scope.valid = true
        scope.snapshot = snapshot
        published = snapshot
        calculable = true
        list?.measured(snapshot)
        showAcquisition(snapshot.acquisition)
        // German formatting with two decimals, so a frame time of 1.5 becomes " 1,50 s"; the view
        // is only updated when the text actually changes.
        val formatted = String.format(Locale.GERMANY, " %.2f s", snapshot.frame.time)
        if (time.text.toString() != formatted) time.text = formatted
    }

    /**
     * Shows the message, marks the scope invalid and sets calculable to false until the next good
     * snapshot, and tells an open analysis sheet that calculation failed.
     */
    private fun failure(value: String) {
        message.text = value
        message.visibility = View.VISIBLE
        scope.valid = false
        calculable = false
        playState()
        analysisSheet?.takeIf(ScopeAnalysisSheet::isOpen)?.failed()
    }

    /**
     * Forwards the acquisition state to whichever scope sheets are open. Both status lines become
     * empty, and so hidden, while acquisition is disabled; each is only rewritten when its text
     * differs.
     */
    private fun showAcquisition(view: ScopeAcquisitionView) {
        acquisitionSheet?.takeIf(ScopeAcquisitionSheet::isOpen)?.update(view)
        analysisSheet?.takeIf(ScopeAnalysisSheet::isOpen)?.observe(view)
        val status = if (view.isEnabled) view.status else ""
        val trigger = if (view.isEnabled) view.snapshot?.let { ScopeAcquisitionText.triggerDescription(it.trigger) }.orEmpty() else ""
        if (acquisitionState.text.toString() != status) {
            acquisitionState.text = status
            acquisitionState.visibility = if (status.isEmpty()) View.GONE else View.VISIBLE
        }
        if (acquisitionTrigger.text.toString() != trigger) {
            acquisitionTrigger.text = trigger
            acquisitionTrigger.visibility = if (trigger.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Opens the acquisition sheet seeded from the last published snapshot, or from a default view
     * if none has been shown yet; the simulation keeps running.
     */
    private fun acquisition() {
        val document = current?.document ?: return
        if (closed) return
        val view = published?.acquisition ?: ScopeAcquisitionView()
        acquisitionSheet = ScopeAcquisitionSheet(
            activity = activity,
            document = document,
            view = view,
            playing = { runtime?.playing != false },
            resume = {
                runtime?.play(true)
                playState()
            },
            arm = { runtime?.armScope(it) },
            stop = { runtime?.stopScope() },
            showLive = { runtime?.showLiveScope() },
        ).also { showSheet(it.sheet(), pauseSimulation = false) }
    }

    /**
     * The analysis sheet receives the shared worker and lambdas, so it always reads the newest
     * published snapshot, or null if that snapshot belongs to an older revision.
     */
    private fun analysis() {
        if (closed) return
        analysisSheet = ScopeAnalysisSheet(
            activity = activity,
            worker = reviewWorker,
            current = {
                if (published?.document?.revision == current?.document?.revision) published else null
            },
            calculable = { calculable },
        ).also { showSheet(it.sheet(), pauseSimulation = false) }
    }

    /**
     * A missing runtime counts as not paused, so the button shows the pause icon and description
     * until the simulation is known to be stopped.
     */
    private fun playState() {
        val paused = runtime?.playing == false
        play.contentDescription = if (paused) "Simulation fortsetzen" else "Simulation anhalten"
        (play.getChildAt(0) as? ImageView)?.setImageResource(Design.symbols.getValue(if (paused) "play" else "pause"))
    }

    /**
     * Rebuilds the selection bar and leaves it empty when nothing is loaded or selected. A
     * selected ID with no matching part is treated as a wire ("Leitung"): it only gets the delete
     * button, while parts also get values and rotate, and switches get a toggle.
     */
    private fun selection() {
        selection.removeAllViews()
        selection.setPadding(ui.dp(8), 0, ui.dp(8), 0)
        selection.setBackgroundColor(ui.theme.surface)
        val document = current?.document ?: return
        val id = canvas.selectedID ?: return
        val part = document.part(id)
        selection.addView(ui.text(part?.let { "${it.label} ${CircuitCanvas.parameter(it)}" } ?: "Leitung", 13, bold = true), LinearLayout.LayoutParams(0, -2, 1f))
        if (part?.kind?.isSwitch == true) {
            selection.addView(ui.round("switchContact", "${part.label} schalten") { change { WorkbenchEditing.toggle(it, id) } })
        }
        if (part != null) {
            selection.addView(
                ui.button("Werte") { parameters(id) }.apply { tag = "editor_values" },
                LinearLayout.LayoutParams(-2, ui.dp(48)),
            )
            // Rotation goes through WorkbenchEditing.move with a zero offset and an extra argument
            // of 1.
            selection.addView(ui.round("rotate", "${part.label} drehen") { change { WorkbenchEditing.move(it, setOf(id), WBPoint(), 1) } })
        }
        selection.addView(ui.round("trash", "Auswahl entfernen") { change { WorkbenchEditing.delete(it, setOf(id)) } })
    }

    /**
     * Builds a form with one value and unit row per numeric field. Each value is shown divided by
     * the chosen unit's scale with a decimal comma, so 4700 with a unit scale of 1000 appears as
     * "4,7".
     */
    private fun parameters(partID: String) {
        if (pending) return
        val document = current?.document ?: return
        val part = document.part(partID) ?: return
        val content = ui.column(20)
        val rows = WorkshopParameterFields.fields(part.kind)
        val controls = mutableMapOf<String, Pair<EditText, Spinner>>()
        rows.forEach { field ->
            content.addView(ui.text(field.title, 14, bold = true))
            val unit = WorkshopParameterFields.initialUnit(field, part.number(field.id))
            val input = EditText(ui.dialogContext).apply {
                isSingleLine = true
                inputType = InputType.TYPE_CLASS_TEXT
                setText((part.number(field.id) / unit.scale).toString().replace('.', ','))
                tag = "parameter_${field.id}"
                contentDescription = field.title
            }
            val unitSelector = Spinner(ui.dialogContext).apply {
                adapter = ArrayAdapter(ui.dialogContext, android.R.layout.simple_spinner_dropdown_item, field.units.map { it.symbol })
                // The initial unit comes from initialUnit for the stored value; the spinner lists
                // the field's units in the same order, so the selected index maps straight back to
                // field.units on save.
                setSelection(field.units.indexOf(unit))
                contentDescription = "${field.title} Einheit"
            }
            content.addView(
                ui.row().apply {
                    background = Design.rounded(ui.theme.surface, ui.dp(14), ui.theme.line)
                    setPadding(ui.dp(12), 0, ui.dp(8), 0)
                    addView(input, LinearLayout.LayoutParams(0, ui.dp(52), 1f))
                    addView(unitSelector, LinearLayout.LayoutParams(ui.dp(98), ui.dp(52)))
                },
            )
            if (field.note.isNotBlank()) content.addView(ui.text(field.note, 12, color = ui.theme.muted))
            // Keeps each field's text box and unit spinner by field ID, so the save handler can
            // read them back.
            controls[field.id] = input to unitSelector
        }
        // Only relays get this checkbox; its value is saved as the initialContact parameter.
        val initialContact = if (part.kind == WBKind.relay) {
            CheckBox(ui.dialogContext).apply {
                text = "Beim Neustart angezogen"
                isChecked = part.initialContact
                content.addView(this)
            }
        } else null
        if (rows.isEmpty()) {
            content.addView(ui.text("Dieses Bauteil hat keine Zahlenwerte.", 15, color = ui.theme.muted))
        }
        val error = ui.text("", 13, color = color(0xD84F4F))
        content.addView(error)
        showSheet(
            WorkshopSheet(ui, "${part.label} · ${part.kind?.title ?: "Bauteil"}", content, confirm = "Sichern") { dialog ->
                try {
                    // Each text is parsed in the selected unit and dimension, honouring
                    // allowsZero; any parse error jumps to the catch and is shown in the sheet.
                    val updates = rows.associate { field ->
                        val (input, selector) = controls.getValue(field.id)
                        val unit = field.units[selector.selectedItemPosition]
                        field.id to WorkbenchParameterParser.parse(
                            input.text.toString(), unit, unit.dimension, field.allowsZero,
                        )
                    }
                    // Validation runs on a deep copy, so invalid values throw here before anything
                    // is sent to the workspace; the edit itself only copies the validated
                    // parameters.
                    val edited = current!!.document.deepCopy()
                    val editedPart = edited.part(partID)!!
                    // Later maps win: parsed values replace stored ones, and the relay checkbox
                    // replaces any stored initialContact.
                    editedPart.parameters = part.parameters + updates + (initialContact?.let { mapOf("initialContact" to it.isChecked) } ?: emptyMap())
                    edited.validate()
                    // The sheet stays busy until done runs; it closes on success and shows the
                    // error text on failure.
                    dialog.busy(true)
                    change(
                        done = {
                            dialog.busy(false)
                            it.onSuccess { dialog.dismiss() }
                            it.exceptionOrNull()?.let { failure -> error.text = "Nicht gespeichert. ${editError(failure)}" }
                        },
                    ) { document ->
                        val editedPart = document.part(partID)!!
                        editedPart.parameters = edited.part(partID)!!.parameters
                    }
                } catch (e: Exception) {
                    error.text = "Bitte Werte und Einheit prüfen. ${editError(e)}"
                }
            },
        )
    }

    /**
     * Item positions drive the when below, so the labels, icons and index 4 marked destructive
     * must stay in the same order.
     */
    private fun menu() {
        val state = current ?: return
        if (pending) return
        showSheet(
            ui.dialog().setTitle(state.document.title).icons("pencil", "copy", "share", "list", "trash").destructiveItems(4)
                .setItems(arrayOf("Umbenennen", "Duplizieren", "Exportieren", "Als Liste", "Löschen")) { _, index ->
                    when (index) {
                        0 -> rename()
                        1 -> {
                            setPending(true)
                            // The copy's title gets " Kopie" appended and is cut to 120
                            // characters.
                            val copy = current!!.document.deepCopy().apply { title = "$title Kopie".take(120) }
                            workspace.create(copy) {
                                if (!closed) {
                                    setPending(false)
                                    closeWhenSaved = false
                                    // On success the editor switches to the new copy through
                                    // navigate.
                                    it.onSuccess { createdID -> navigate("editor", createdID) }
                                    it.exceptionOrNull()?.let { error -> failure(editError(error)) }
                                }
                            }
                        }
                        2 -> exportMenu()
                        3 -> accessibilityList()
                        4 -> confirmDelete()
                    }
                }
                .build(),
        )
    }

    /**
     * The deep copy is taken when this menu opens, so the export reflects the document at that
     * moment.
     */
    private fun exportMenu() {
        val document = current?.document?.deepCopy() ?: return
        showSheet(
            ui.dialog()
                .setTitle("Exportieren")
                .icons("doc", "share")
                .setItems(arrayOf("Schaltbild · A4-PDF oder SVG", "Bearbeitbare Schaltungsdatei")) { _, index ->
                    if (index == 0) WorkshopExportSheets.image(activity, document) else WorkshopExportSheets.document(activity, document)
                }
                .build(),
        )
    }

    private fun confirmDelete() {
        showSheet(
            ui.dialog()
                .setTitle("Schaltung löschen?")
                .setMessage("Sie wird aus „Meine Schaltungen“ entfernt und im Papierkorb der App aufbewahrt.")
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Löschen") { _, _ ->
                    setPending(true)
                    // On success the circuit is moved to the app's trash and the editor closes.
                    workspace.trash(id) {
                        if (!closed) {
                            setPending(false)
                            closeWhenSaved = false
                            it.onSuccess { back() }
                            it.exceptionOrNull()?.let { error -> failure(editError(error)) }
                        }
                    }
                }
                .destructive()
                .build(),
        )
    }

    /**
     * Validates the name by renaming a deep copy first, so an invalid name throws and shows its
     * message in the sheet; only a name that passes is sent through change.
     */
    private fun rename() {
        val input = EditText(activity).apply {
            isSingleLine = true
            setText(current!!.document.title)
            setSelection(text.length)
            textSize = 17f
            setTextColor(ui.theme.ink)
            background = Design.rounded(ui.theme.surface, ui.dp(12), ui.theme.line)
            setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12))
            contentDescription = "Name der Schaltung"
            tag = "rename_input"
        }
        val error = ui.text("", 13, color = ui.danger).apply { visibility = View.GONE }
        val content = ui.column().apply {
            setPadding(ui.dp(20), ui.dp(4), ui.dp(20), ui.dp(12))
            addView(input, LinearLayout.LayoutParams(-1, -2))
            addView(error)
        }
        showSheet(
            WorkshopSheet(ui, "Umbenennen", content, confirm = "Sichern") { dialog ->
                try {
                    val name = input.text.toString()
                    WorkshopProjects.rename(current!!.document.deepCopy(), name)
                    change { WorkshopProjects.rename(it, name) }
                    dialog.dismiss()
                } catch (e: Exception) {
                    error.text = editError(e)
                    error.visibility = View.VISIBLE
                }
            },
        )
    }

    /**
     * The panel stays empty when the document has no matching exercise. The check button shows
     * progress and is disabled while a review is running or a save is pending.
     */
    private fun updateExercisePanel() {
        exercisePanel.removeAllViews()
        val exercise = exercise() ?: return
        exercisePanel.setPadding(ui.dp(12), 0, ui.dp(12), 0)
        exercisePanel.setBackgroundColor(ui.theme.wash)
        exercisePanel.addView(
            ui.button("Aufgabe") {
                val content = WorkshopExercisePage.taskContent(ui, exercise)
                content.addView(ui.button("Bauteile zuordnen") { assignRole(exercise) })
                showSheet(
                    ui.dialog()
                        .setTitle(exercise.title)
                        .setView(content)
                        .setNegativeButton("Schließen", null)
                        .setPositiveButton("Prüfen") { _, _ -> review(exercise) }
                        .build(),
                )
            },
            LinearLayout.LayoutParams(0, ui.dp(48), 1f),
        )
        exercisePanel.addView(
            ui.button(if (checking) "Prüft …" else "Prüfen") { review(exercise) }.apply {
                tag = "exercise_check"
                isEnabled = !checking && !pending
            },
            LinearLayout.LayoutParams(0, ui.dp(48), 1f),
        )
    }

    /**
     * Two-step picker: first a starter role, then a part of the same model. Parts already assigned
     * to a different role key are left out, so if p1 is assigned to R2 it is hidden when choosing
     * for R1 but still offered for R2.
     */
    private fun assignRole(exercise: WorkshopExercise) {
        val document = current?.document ?: return
        ui.dialog()
            .setTitle("Aufgabenrolle wählen")
            .setItems(exercise.starter.parts.map { it.key }.toTypedArray()) { _, index ->
                val role = exercise.starter.parts[index]
                val used = WorkshopExercise.assignment(document)?.second.orEmpty()
                val choices = document.parts.filter { part ->
                    part.model == role.model && used.none { (key, id) -> key != role.key && id == part.id }
                }
                ui.dialog()
                    .setTitle("${role.key} zuordnen")
                    .setItems(choices.map(WBPart::label).toTypedArray()) { _, choiceIndex ->
                        change { exercise.assign(role.key, choices[choiceIndex].id, it) }
                    }
                    .setNegativeButton("Abbrechen", null)
                    .show()
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    /**
     * Evaluates a deep copy of the document on the worker thread, using the attempt's budget from
     * the gate. The posted result is discarded if the page closed, nothing is loaded, or an edit
     * or undo has invalidated the attempt since it began.
     */
    private fun review(exercise: WorkshopExercise) {
        if (pending || checking) return
        val document = current?.document?.deepCopy() ?: return
        val attempt = reviewGate.begin(exercise, document)
        checking = true
        updateExercisePanel()
        reviewWorker.execute {
            val result = runCatching {
                WorkshopExerciseEvaluator.evaluate(exercise, document, attempt.budget)
            }
            handler.post {
                val visible = current?.document
                if (closed || visible == null || !reviewGate.current(attempt, visible)) return@post
                checking = false
                updateExercisePanel()
                result.onSuccess { value ->
                    if (!reviewGate.accepts(attempt, value, visible)) return@onSuccess
                    val store = app.storeResult.getOrThrow()
                    // Read before the update, so the message can tell a first completion from a
                    // repeat.
                    val alreadyCompleted = value.exerciseID in store.state.completedExercises
                    val headline = if (!value.passed) {
                        "Noch nicht geschafft. Die Hinweise zeigen dir den nächsten Schritt."
                    } else {
                        try {
                            // If saving the completion throws, the user is told it passed but was
                            // not saved and that no points were awarded.
                            store.update { it.completeExercise(value, visible) }
                            if (alreadyCompleted) {
                                "Schon geschafft · Die 20 XP wurden bereits vergeben."
                            } else {
                                "Geschafft und gespeichert · +20 XP"
                            }
                        } catch (e: Exception) {
                            "Bestanden, aber noch nicht gespeichert. Es wurden keine neuen Punkte vergeben. Bitte prüfe erneut."
                        }
                    }
                    val content = ui.column(20).apply { tag = "exercise_result" }
                    content.addView(
                        ui.text(
                            headline,
                            20,
                            bold = true,
                            color = if (value.passed) ui.theme.accent else ui.theme.ink,
                        ).apply { tag = "exercise_completion" },
                    )
                    // Each check gets a colour: green for passed (lighter in dark theme), amber
                    // for a missing prerequisite, red otherwise.
                    value.checks.forEach { check ->
                        val importantColor = when {
                            check.passed -> if (ui.theme.dark) color(0x6EDFA4) else color(0x19734A)
                            check.missingPrerequisite -> ui.theme.amber
                            else -> color(0xDE6363)
                        }
                        content.addView(
                            ui.column(14).apply {
                                background = Design.rounded(
                                    if (check.passed) color(if (ui.theme.dark) 0x172D29 else 0xEDF8F1) else ui.theme.warm,
                                    ui.dp(16), importantColor,
                                )
                                addView(ui.text(when {
                                    check.passed -> "✓ Bestanden"
                                    check.missingPrerequisite -> "⊖ Fehlt noch"
                                    else -> "✕ Fehler"
                                }, 14, bold = true, color = importantColor))
                                addView(ui.text(check.title, 17, bold = true))
                                addView(ui.text(check.detail, 15))
                                check.rows.forEach { addView(ui.text(it, 14, color = ui.theme.muted)) }
                            },
                            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(12) },
                        )
                    }
                    // A passed exercise that is still missing from the store means the save
                    // failed, so a retry button reruns the whole review.
                    if (value.passed && value.exerciseID !in store.state.completedExercises) {
                        content.addView(ui.button("Speichern erneut versuchen") {
                            sheet?.dismiss()
                            review(exercise)
                        })
                    }
                    showSheet(
                        WorkshopSheet(ui, "Prüfergebnis", content, null, "Zur Schaltung") { it.dismiss() },
                    )
                }.onFailure {
                    failure("Prüfung abgebrochen. ${it.message ?: "Bitte erneut prüfen."}")
                }
            }
        }
    }

    /**
     * Ignored after close. The runtime is only restarted when no pausing sheet is open, because
     * such sheets keep it paused until they are dismissed.
     */
    fun resume() {
        if (closed) return
        active = true
        if (sheet == null || !sheetPausesSimulation) runtime?.resume()
    }

    fun pause() {
        active = false
        runtime?.pause()
    }

    /**
     * closed is set first, so sheet dismiss callbacks and any late workspace, runtime or review
     * callbacks do nothing. The worker is interrupted, the runtime is paused and closed, and
     * queued main-thread posts are removed.
     */
    override fun close() {
        closed = true
        sheet?.dismiss()
        sheet = null
        list?.sheet?.dismiss()
        list = null
        reviewGate.invalidate()
        reviewWorker.shutdownNow()
        pause()
        runtime?.close()
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        /**
         * Maps known workbench error codes to German messages. Any other WBError shows its raw
         * code, and other exceptions show their message, or a generic fallback when there is none.
         */
        fun editError(e: Throwable): String = when ((e as? WBError)?.code) {
            "invalidRoute", "invalidWire" -> "Diese Verbindung ist nicht möglich."
            "collision" -> "Diese Leitung überlagert eine bestehende Leitung."
            "invalidParameter" -> "Der Wert ist für dieses Bauteil nicht zulässig."
            else -> if (e is WBError) "Änderung nicht möglich: ${e.code}." else e.message ?: "Änderung konnte nicht gespeichert werden."
        }
    }
}
