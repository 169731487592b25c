/*
 * Builds the analysis sheet's view and redraws it entirely from the session's state. sheet() ties
 * detachment to cancelling the session and onChange to render, then takes the first capture.
 * observe passes each new completed triggered capture back to the session. render clears and
 * rebuilds the whole tree on each call. Button handlers either change session fields and call a
 * session method, or keep sheet-local state (spectrum bin, cursor and export messages) and render
 * again.
 */
package at.melratec.pro

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import at.melratec.rechenkern.WBNumberFormat
import at.melratec.rechenkern.WBScopeAcquisitionSnapshot
import at.melratec.rechenkern.WBScopeEdge
import java.util.Locale
import java.util.concurrent.ExecutorService

/**
 * The drawing background is chosen by theme.dark.
 */
internal fun canvasColor(theme: Design) = color(if (theme.dark) 0x0e131c else 0xfbfcfe)

/**
 * Analysis sheet for a captured scope trace: channel and comparison choice, the trace with two
 * cursors, trigger search, statistics, periodicity, phase, the spectrum with a selectable bin and
 * the CSV export. The work runs in a ScopeAnalysisSession on the given worker; the sheet only
 * renders its state.
 */
class ScopeAnalysisSheet(
    private val activity: Activity,
    worker: ExecutorService,
    private val current: () -> WorkshopSnapshot?,
    private val calculable: () -> Boolean,
) {
    private val ui = WorkshopUI(activity)
    // Session results arrive from worker threads and are posted to the main looper, so session
    // state and views change only on the main thread.
    private val handler = Handler(Looper.getMainLooper())
    private val session = ScopeAnalysisSession(worker) { action -> handler.post(action) }
    // Each render empties this root column and refills it.
    private val content = ui.column().apply {
        setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(24))
        tag = "scope-analysis"
    }
    // Closed is set once on detach and never reset; it stops rendering and new captures after the
    // sheet is gone.
    private var closed = false
    // The chosen spectrum bin survives re-renders and is reconciled with each new spectrum.
    private var selection: SpectrumSelection? = null
    // The last acquisition snapshot passed in through observe, compared by equality to skip
    // repeats.
    private var capture: WBScopeAcquisitionSnapshot? = null
    // The last message from saving the CSV, shown until it is replaced.
    private var exportMessage: String? = null
    // The validation text for the cursor inputs, set by the cursor button.
    private var cursorMessage: String? = null
    private val orange = color(0xF59E0B)
    private val green = color(0x22C55E)

    // Each call adds another detach listener and starts a fresh capture.
    fun sheet(): WorkshopSheet {
        // Once the sheet is detached it counts as closed for good and its jobs are cancelled.
        content.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) { closed = true; session.cancel() }
        })
        // onChange is set before the first capture so that capture's outcome is already rendered.
        session.onChange = { if (!closed) render() }
        session.capture(current(), calculable())
        return WorkshopSheet(ui, "Auswertung", content, null)
    }

    fun isOpen(): Boolean = !closed

    // The current analysis is replaced by the not-calculable message unless the sheet is closed.
    fun failed() {
        if (!closed) session.invalidate("Die aktuelle Schaltung ist nicht berechenbar.")
    }

    /** A newly completed triggered capture replaces the one being analysed. */
    fun observe(view: ScopeAcquisitionView) {
        if (closed) return
        // Nothing happens while acquisition is disabled or no capture has completed.
        val next = view.snapshot?.takeIf { view.isEnabled } ?: return
        // Without this equality check, each observation of the same capture would capture again,
        // which resets window and cursors through changeChannel.
        if (next == capture) return
        capture = next
        // The session reads the capture from the live snapshot, not from next.
        session.capture(current(), calculable())
    }

    // The title is added to content before the card, so it appears above it; the card is returned
    // for the caller to fill.
    private fun section(title: String) = ui.column().apply {
        content.addView(ui.text(title, 13, true, ui.theme.muted).apply { setPadding(ui.dp(4), ui.dp(16), ui.dp(4), ui.dp(6)) })
        background = Design.rounded(ui.theme.surface, ui.dp(14), ui.theme.line)
        setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(10))
        content.addView(this, LinearLayout.LayoutParams(-1, -2))
    }

    // Works like a radio button: a filled or empty circle marks the state, and the content
    // description states it for accessibility services.
    private fun choice(title: String, active: Boolean, id: String, pick: () -> Unit) =
        ui.button(if (active) "● $title" else "○ $title") { pick() }.apply {
            tag = id
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            contentDescription = "$title, ${if (active) "Ausgewählt" else "Nicht ausgewählt"}"
        }

    private fun input(value: String, id: String, title: String) = EditText(activity).apply {
        isSingleLine = true
        setText(value)
        tag = id
        contentDescription = title
        setTextColor(ui.theme.ink)
        background = Design.rounded(ui.theme.background, ui.dp(12), ui.theme.line)
        setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10))
    }

    private fun number(value: Double, unit: String) = WBNumberFormat.value(value, unit)

    // The title takes the remaining width through weight 1, and the tag is set on the value view.
    private fun line(title: String, value: String, id: String) = ui.row().apply {
        addView(ui.text(title, 14, color = ui.theme.muted), LinearLayout.LayoutParams(0, -2, 1f))
        addView(ui.text(value, 14, bold = true).apply { tag = id })
    }

    // Because the tree is rebuilt, text typed into an input is lost unless a handler copies it
    // into the session first.
    private fun render() {
        content.removeAllViews()
        val snapshot = session.snapshot
        val trace = session.trace
        session.message?.let { content.addView(ui.text(it, 15).apply { tag = "scope-analysis-message" }) }
        content.addView(ui.button("Aktualisieren") { session.capture(current(), calculable()) }.apply { tag = "scope-analysis-refresh" })
        // With nothing to analyse, only the message and the refresh button are shown.
        if (snapshot == null || trace == null) return
        val channels = section("Kanal")
        snapshot.traces.forEach { item ->
            channels.addView(choice(item.name, item.id == session.selectedID, "scope-analysis-channel-${item.id}") {
                // changeChannel also resets window and cursors and starts a new calculation.
                session.selectedID = item.id
                session.changeChannel()
            })
        }
        // A comparison section appears only with at least two traces, and it never offers the
        // selected one.
        if (snapshot.traces.size > 1) {
            val compare = section("Phasenvergleich")
            compare.addView(choice("Kein Vergleich", session.comparedID.isEmpty(), "scope-analysis-compare-none") {
                session.comparedID = ""
                session.recalculate()
            })
            snapshot.traces.filter { it.id != session.selectedID }.forEach { item ->
                compare.addView(choice(item.name, item.id == session.comparedID, "scope-analysis-compare-${item.id}") {
                    session.comparedID = item.id
                    session.recalculate()
                })
            }
        }
        // A cursor readout is null when the session cannot place a sample at that time.
        val a = session.sample(session.cursorA)
        val b = session.sample(session.cursorB)
        val plot = section("Verlauf")
        plot.addView(ScopeAnalysisPlot(activity, trace, session.window, session.maximumGap, a, b, ui.theme.accent, orange, green).apply { tag = "scope-analysis-plot" },
            LinearLayout.LayoutParams(-1, ui.dp(160)))
        // Cursors are shown with three significant digits in German format, so 0.0125 appears as
        // "0,0125".
        val shownA = String.format(Locale.GERMANY, "%.3g", session.cursorA)
        val shownB = String.format(Locale.GERMANY, "%.3g", session.cursorB)
        val cursorA = input(shownA, "scope-analysis-cursor-a", "Cursor A in Sekunden")
        val cursorB = input(shownB, "scope-analysis-cursor-b", "Cursor B in Sekunden")
        plot.addView(ui.text("Cursor A (s)", 13, color = ui.theme.muted)); plot.addView(cursorA)
        plot.addView(ui.text("Cursor B (s)", 13, color = ui.theme.muted)); plot.addView(cursorB)
        plot.addView(ui.button("Cursor setzen") {
            // A field whose text still equals its shown text is skipped, so the rounding does not
            // overwrite the cursor: 0.012345 shown as "0,0123" stays 0.012345 unless edited.
            cursorA.text.toString().takeIf { it != shownA }?.replace(",", ".")?.toDoubleOrNull()?.let { session.cursorA = it }
            cursorB.text.toString().takeIf { it != shownB }?.replace(",", ".")?.toDoubleOrNull()?.let { session.cursorB = it }
            // Both fields are checked, edited or not; setting cursors only re-renders and starts
            // no calculation.
            cursorMessage = if (listOf(cursorA, cursorB).any { it.text.toString().replace(",", ".").toDoubleOrNull() == null }) "Gib eine gültige Zeit in Sekunden ein." else null
            render()
        }.apply { tag = "scope-analysis-cursor-set" })
        cursorMessage?.let { plot.addView(ui.text(it, 13).apply { tag = "scope-analysis-cursor-message" }) }
        if (a != null) plot.addView(line("A", "${number(a.time, "s")} · ${number(a.value, trace.unit)}", "scope-analysis-cursor-a-value"))
        if (b != null) plot.addView(line("B", "${number(b.time, "s")} · ${number(b.value, trace.unit)}", "scope-analysis-cursor-b-value"))
        // The delta is B minus A for both time and value.
        if (a != null && b != null) plot.addView(line("Δ", "${number(b.time - a.time, "s")} · ${number(b.value - a.value, trace.unit)}", "scope-analysis-cursor-delta"))
        val trigger = section("Triggersuche")
        val level = input(session.triggerLevel, "scope-analysis-trigger-level", "Pegel in Volt")
        trigger.addView(ui.text("Pegel (V)", 13, color = ui.theme.muted)); trigger.addView(level)
        WBScopeEdge.entries.forEach { edge ->
            trigger.addView(choice(ScopeAcquisitionText.edge(edge), edge == session.triggerEdge, "scope-analysis-edge-${edge.name}") {
                // The typed level is copied first, since render rebuilds the level field from
                // session.triggerLevel.
                session.triggerLevel = level.text.toString()
                session.triggerEdge = edge
                render()
            })
        }
        trigger.addView(ui.button("Flanke suchen") {
            session.triggerLevel = level.text.toString()
            session.findTrigger()
        }.apply { tag = "scope-analysis-trigger" })
        session.triggerMessage?.let { trigger.addView(ui.text(it, 13).apply { tag = "scope-analysis-trigger-message" }) }
        val values = section("Messwerte")
        val result = session.result
        // While busy or without a result, rendering stops here, so the spectrum and export
        // sections are left out.
        if (session.busy || result == null) {
            values.addView(ui.text("Berechnet …", 14, color = ui.theme.muted))
            return
        }
        result.statistics?.let {
            values.addView(line("Mittelwert", number(it.mean, trace.unit), "scope-analysis-mean"))
            values.addView(line("Effektivwert", number(it.rms, trace.unit), "scope-analysis-rms"))
            values.addView(line("Minimum", number(it.minimum, trace.unit), "scope-analysis-minimum"))
            values.addView(line("Maximum", number(it.maximum, trace.unit), "scope-analysis-maximum"))
            values.addView(line("Spitze-Spitze", number(it.peakToPeak, trace.unit), "scope-analysis-peak"))
        }
        result.statisticsIssue?.let { values.addView(ui.text(it, 13, color = ui.danger)) }
        result.periodicity?.let {
            values.addView(line("Frequenz", number(it.frequency, "Hz"), "scope-analysis-frequency"))
            values.addView(line("Periode", number(it.period, "s"), "scope-analysis-period"))
        }
        result.periodIssue?.let { values.addView(ui.text(it, 13, color = ui.theme.muted)) }
        // The phase is shown in degrees with one decimal in German format.
        result.phase?.let { values.addView(line("Phase", String.format(Locale.GERMANY, "%.1f°", it), "scope-analysis-phase")) }
        result.phaseIssue?.let { values.addView(ui.text(it, 13, color = ui.theme.muted)) }
        val spectrumSection = section("Spektrum")
        result.spectrum?.let { spectrum ->
            val chosen = (selection ?: SpectrumSelection(spectrum, trace.id)).reconciled(spectrum, trace.id)
            selection = chosen
            spectrumSection.addView(ScopeSpectrumPlot(activity, spectrum, ui.theme.accent, orange).apply { selected = chosen.index; tag = "scope-analysis-spectrum" },
                LinearLayout.LayoutParams(-1, ui.dp(120)))
            // Frequency and amplitude appear only when a bin with the chosen index exists.
            spectrum.bins.firstOrNull { it.index == chosen.index }?.let { bin ->
                spectrumSection.addView(line("Frequenz", number(bin.frequency, "Hz"), "scope-analysis-bin-frequency"))
                spectrumSection.addView(line("Amplitude", number(bin.amplitude, trace.unit), "scope-analysis-bin-amplitude"))
            }
            spectrumSection.addView(ui.row().apply {
                // The neighbouring index is passed to choosing with the spectrum and trace id, and
                // the sheet renders again.
                addView(ui.button("◀") { selection = chosen.choosing(chosen.index - 1, spectrum, trace.id); render() }.apply { tag = "scope-analysis-bin-previous"; contentDescription = "Vorheriger Anteil" }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(ui.button("▶") { selection = chosen.choosing(chosen.index + 1, spectrum, trace.id); render() }.apply { tag = "scope-analysis-bin-next"; contentDescription = "Nächster Anteil" }, LinearLayout.LayoutParams(0, -2, 1f))
            })
        }
        result.spectrumIssue?.let { spectrumSection.addView(ui.text(it, 13, color = ui.theme.muted)) }
        val export = section("Export")
        result.csv?.let { csv ->
            val bytes = csv.toByteArray(Charsets.UTF_8)
            export.addView(ui.button("CSV teilen") { WorkshopExport.share(activity, CSV_NAME, bytes) }.apply { tag = "scope-analysis-share" })
            export.addView(ui.button("CSV in Dateien sichern") {
                // The save callback may come after the sheet closed, so it renders only while
                // open.
                WorkshopExport.saveAs(activity, CSV_NAME, bytes) { message -> exportMessage = message; if (!closed) render() }
            }.apply { tag = "scope-analysis-save" })
        }
        result.csvIssue?.let { export.addView(ui.text(it, 13, color = ui.danger)) }
        exportMessage?.let { export.addView(ui.text(it, 13).apply { tag = "scope-analysis-export-message" }) }
    }

    companion object {
        const val CSV_NAME = "MelraTec-Oszilloskop.csv"
    }
}
