/*
 * A bottom sheet that edits oscilloscope trigger settings: mode, trigger channel, edge and five
 * numeric fields. It hands the finished configuration to the arm callback. sheet() loads state
 * from the view's current configuration and builds every section through render(). After that,
 * update() and refreshTimeline() redraw only the status and action blocks. The field containers
 * are created once and moved back in on each full render, so typed text survives choice clicks.
 * Once the content leaves the window, the sheet counts as closed and ignores later updates.
 */
package at.melratec.pro

import android.app.Activity
import android.content.Context
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import at.melratec.rechenkern.WBKind
import at.melratec.rechenkern.WBPart
import at.melratec.rechenkern.WBScopeAcquisitionConfiguration
import at.melratec.rechenkern.WBScopeAcquisitionMode
import at.melratec.rechenkern.WBScopeEdge
import at.melratec.rechenkern.WorkbenchDocument

/**
 * The caller owns the simulation state: playing is polled on each status render, and the other
 * callbacks run from buttons.
 */
class ScopeAcquisitionSheet(
    private val activity: Activity,
    document: WorkbenchDocument,
    private var view: ScopeAcquisitionView,
    private val playing: () -> Boolean,
    private val resume: () -> Unit,
    private val arm: (WBScopeAcquisitionConfiguration) -> Unit,
    private val stop: () -> Unit,
    private val showLive: () -> Unit,
) {
    private val ui = WorkshopUI(activity)
    /**
     * Only scope parts are offered as trigger channels, and this list is fixed when the sheet is
     * built.
     */
    private val scopes: List<WBPart> = document.parts.filter { it.kind == WBKind.scope }
    private val content = ui.column().apply {
        setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(24))
        tag = "scope-acquisition"
    }
    /**
     * Status and actions are long-lived containers, so update can refill them without rebuilding
     * the surrounding sections.
     */
    private val status = ui.column()
    private val actions = ui.column()
    private var closed = false
    /**
     * Set when a field fails to parse and cleared on a successful parse; renderActions reads it,
     * so the error survives redraws.
     */
    private var invalidNumber = false
    private var mode = WBScopeAcquisitionMode.single
    /**
     * Stays empty when the document has no scope parts.
     */
    private var channel = ""
    private var edge = WBScopeEdge.rising
    private val level = field("Pegel (V)", "scope-acquisition-level")
    private val before = field("Vorlauf (s) · 0 bis 2", "scope-acquisition-before")
    private val after = field("Nachlauf (s) · 0,001 bis 2", "scope-acquisition-after")
    private val timeout = field("Auto-Wartezeit (s) · 0,01 bis 5", "scope-acquisition-timeout")
    private val gap = field("Max. Probenlücke (s) · 0,001 bis 1", "scope-acquisition-gap")

    /**
     * Relies on field's child order: the title text is at index 0 and the EditText at index 1.
     */
    private fun input(container: LinearLayout) = container.getChildAt(1) as EditText

    fun sheet(): WorkshopSheet {
        // Without a stored configuration, a default targets the first scope, or an empty id when
        // there are no scopes.
        val configuration = view.configuration
            ?: WBScopeAcquisitionConfiguration(scopes.firstOrNull()?.id ?: "")
        mode = configuration.mode
        // A stored channel id that no longer matches any scope part falls back to the first scope.
        channel = configuration.channelID.takeIf { id -> scopes.any { it.id == id } }
            ?: scopes.firstOrNull()?.id.orEmpty()
        edge = configuration.edge
        // Double.toString uses scientific notation for small values, so 0.0001 appears as 1.0E-4;
        // armNumber parses that form back.
        input(level).setText(configuration.level.toString())
        input(before).setText(configuration.pretrigger.toString())
        input(after).setText(configuration.posttrigger.toString())
        input(timeout).setText(configuration.autoTimeout.toString())
        input(gap).setText(configuration.maximumGap.toString())
        // A detached content view marks the sheet closed for good; closed is never reset.
        content.addOnAttachStateChangeListener(object : android.view.View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: android.view.View) {}
            override fun onViewDetachedFromWindow(v: android.view.View) { closed = true }
        })
        render()
        // The title contains a soft hyphen so it can wrap inside the long word.
        return WorkshopSheet(ui, "Oszilloskop\u00adaufnahme", content, null)
    }

    /**
     * Fields and sections are left alone, so values the user is still editing are not overwritten.
     */
    fun update(next: ScopeAcquisitionView) {
        if (closed) return
        // Redraws happen only when the new view differs by equals.
        val same = next == view
        view = next
        if (!same) {
            renderStatus()
            renderActions()
        }
    }

    fun refreshTimeline() {
        if (!closed) renderStatus()
    }

    fun isOpen(): Boolean = !closed

    private fun field(title: String, id: String) = ui.column().apply {
        addView(ui.text(title, 14, color = ui.theme.muted))
        val value = EditText(activity).apply {
            isSingleLine = true
            keyListener = DigitsKeyListener.getInstance("0123456789,.-+eE")
            imeOptions = EditorInfo.IME_ACTION_DONE
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            contentDescription = title
            tag = id
            textSize = 16f
            setTextColor(ui.theme.ink)
            minHeight = ui.dp(44)
            background = Design.rounded(ui.theme.background, ui.dp(12), ui.theme.line)
            setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10))
            // Done hides the keyboard, and returning true consumes the editor action.
            setOnEditorActionListener { v, _, _ ->
                hideKeyboard(v)
                true
            }
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        addView(value, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.dp(6) })
    }

    private fun hideKeyboard(v: android.view.View) {
        v.clearFocus()
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * Adds the optional title label and then the card to content, and returns the card. The order
     * of calls therefore sets the order on screen. Untitled cards get a top margin instead of a
     * label.
     */
    private fun section(title: String?) = ui.column().apply {
        title?.let {
            content.addView(ui.text(it, 13, true, ui.theme.muted).apply {
                setPadding(ui.dp(4), ui.dp(16), ui.dp(4), ui.dp(6))
            }, LinearLayout.LayoutParams(-1, -2))
        }
        background = Design.rounded(ui.theme.surface, ui.dp(14), ui.theme.line)
        setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(10))
        content.addView(this, LinearLayout.LayoutParams(-1, -2).apply {
            if (title == null) topMargin = ui.dp(16)
        })
    }

    private fun note(text: String, tint: Int = ui.theme.muted) = ui.text(text, 13, color = tint)

    /**
     * Builds a selectable row with a filled or outlined dot. A click passes value to pick and then
     * runs a full render, which moves the selection mark and shows or hides the timeout field.
     */
    private fun <T> choice(
        title: String,
        value: T,
        selected: T,
        id: String,
        pick: (T) -> Unit,
    ) = ui.row().apply {
        val active = value == selected
        tag = id
        isClickable = true
        isFocusable = true
        minimumHeight = ui.dp(44)
        // The row is read as one unit, for example "Auto, Ausgewählt", because its children are
        // hidden from accessibility.
        contentDescription = "$title, ${if (active) "Ausgewählt" else "Nicht ausgewählt"}"
        addView(ui.text(title, 16).apply { importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO },
            LinearLayout.LayoutParams(0, -2, 1f))
        addView(android.view.View(activity).apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            background = if (active) Design.rounded(ui.theme.accent, ui.dp(11))
            else Design.rounded(ui.theme.surface, ui.dp(11), ui.theme.muted)
        }, LinearLayout.LayoutParams(ui.dp(22), ui.dp(22)))
        setOnClickListener {
            pick(value)
            render()
        }
    }

    private fun button(label: String, id: String, enabled: Boolean = true, action: () -> Unit) =
        ui.button(label) { action() }.apply {
            tag = id
            isEnabled = enabled
            alpha = if (enabled) 1f else 0.4f
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }

    /**
     * Android refuses to add a view that still has a parent, so reused views must be removed from
     * their old card first.
     */
    private fun detach(v: android.view.View) {
        (v.parent as? ViewGroup)?.removeView(v)
    }

    private fun render() {
        // The reused containers sit inside section cards rather than directly in content. Clearing
        // content alone would leave them attached to the old cards.
        listOf(status, actions, level, before, after, timeout, gap).forEach(::detach)
        content.removeAllViews()
        section("Aufnahme").addView(status)
        renderStatus()
        val modeSection = section("Modus")
        WBScopeAcquisitionMode.entries.forEach { value ->
            modeSection.addView(choice(ScopeAcquisitionText.mode(value), value, mode,
                "scope-acquisition-mode-${ScopeAcquisitionText.mode(value)}"
            ) { mode = it })
        }
        val channelSection = section("Triggerkanal")
        scopes.forEach { scope ->
            channelSection.addView(choice(scope.label, scope.id, channel,
                "scope-acquisition-channel-${scope.id}"
            ) { channel = it })
        }
        val edgeSection = section("Flanke")
        WBScopeEdge.entries.forEach { value ->
            edgeSection.addView(choice(ScopeAcquisitionText.edge(value), value, edge,
                "scope-acquisition-edge-${ScopeAcquisitionText.edge(value)}"
            ) { edge = it })
        }
        val numbers = section("Zeit und Pegel")
        numbers.addView(level)
        numbers.addView(before)
        numbers.addView(after)
        // The timeout field appears only in auto mode. Its value is still parsed and sent in every
        // mode.
        if (mode == WBScopeAcquisitionMode.auto) numbers.addView(timeout)
        numbers.addView(gap)
        val actionSection = section(null)
        actionSection.addView(button("Scharfschalten", "scope-acquisition-arm", action = ::armNow),
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.dp(6) })
        actionSection.addView(actions)
        renderActions()
        val note = section("So wird aufgenommen · Entwurf")
        note.addView(ui.text("Normal wartet auf eine neue Flanke. Einzel hält eine vollständige Aufnahme bis zum erneuten Scharfschalten. Auto nimmt nach der Wartezeit auch ohne Flanke auf; die Zeit beginnt nach gefülltem Vorpuffer.", 13))
        note.addView(ui.text("Alle Oszilloskopkanäle werden gemeinsam aufgenommen. Die Triggerzeit ist die erste tatsächliche Probe hinter dem Pegel, keine erfundene exakte Überquerungszeit. Sehr schnelle Vorgänge zwischen Solverproben können fehlen.", 13))
        note.addView(ui.text("Bis zu 8192 unverdichtete Proben je Kanal und 32768 insgesamt. Bei Überlauf oder zu großer Probenlücke wird die Aufnahme verworfen. Wähle dann kürzere Zeitfenster oder weniger Kanäle. Bearbeitung und Neustart verlangen erneutes Scharfschalten.", 13))
    }

    /**
     * Runs on every update and refreshTimeline, so the paused note follows playing() each time.
     */
    private fun renderStatus() {
        status.removeAllViews()
        status.addView(ui.text(view.status, 16).apply { tag = "scope-acquisition-state" })
        if (!playing()) {
            status.addView(note("Die Simulationszeit ist angehalten. Die Aufnahme wartet mit.", ui.theme.ink))
            status.addView(button("Zeit weiterlaufen lassen", "scope-acquisition-resume") {
                resume()
                // Redrawn right after resume, so the paused note disappears as soon as playing()
                // reports true.
                renderStatus()
            })
        }
    }

    private fun renderActions() {
        actions.removeAllViews()
        // The stop button's enabled state comes from the current view.
        actions.addView(button("Aufnahme anhalten", "scope-acquisition-stop", view.isEnabled, stop),
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.dp(6) })
        actions.addView(button("Ungetriggerten Verlauf zeigen", "scope-acquisition-live", action = showLive),
            LinearLayout.LayoutParams(-1, -2))
        // The view's input issue and the local parse error share one tag and can appear together.
        view.inputIssue?.let { message ->
            actions.addView(note(message, ui.danger).apply { tag = "scope-acquisition-error" })
        }
        if (invalidNumber) {
            actions.addView(note("Gib endliche Zahlen in den angegebenen Einheiten ein.", ui.danger).apply {
                tag = "scope-acquisition-error"
            })
        }
    }

    /**
     * A comma counts as a decimal separator: "0,5" becomes 0.5. "1,000.5" turns into "1.000.5" and
     * gives null, as does a blank field.
     */
    private fun armNumber(layout: LinearLayout): Double? =
        input(layout).text.toString().replace(",", ".").trim().toDoubleOrNull()

    private fun armNow() {
        // The list order matches the positional constructor arguments used below: level,
        // pretrigger, posttrigger, auto timeout, maximum gap.
        val numbers = listOf(level, before, after, timeout, gap).map(::armNumber)
        // Only a parse failure stops arming here; the ranges shown in the labels are not compared
        // at this point.
        if (numbers.any { it == null }) {
            invalidNumber = true
            renderActions()
            return
        }
        invalidNumber = false
        // Focus is cleared and the keyboard hidden for every field before the configuration is
        // sent.
        listOf(level, before, after, timeout, gap).forEach { hideKeyboard(input(it)) }
        renderActions()
        // Mode, channel and edge are the values from the most recent choice clicks, or the loaded
        // configuration if none were made.
        arm(WBScopeAcquisitionConfiguration(
            channel,
            mode,
            numbers[0]!!,
            edge,
            numbers[1]!!,
            numbers[2]!!,
            numbers[3]!!,
            numbers[4]!!,
        ))
    }
}
