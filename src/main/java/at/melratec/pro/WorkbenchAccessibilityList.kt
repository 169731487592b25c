/*
 * Builds a list of the current circuit document for screen-reader users, shown in a sheet: one
 * card per part with its lamp reading, switch, edit button and pins, then the wires, then actions
 * on the current selection. Each call to refresh() discards and rebuilds the whole list from the
 * document and selection lambdas, then puts accessibility focus back on the control last pressed.
 * Edits go through change(callback, action), and the callbacks used here end in finish(), which
 * reports an error, rebuilds and announces. A wire takes two pin taps: the first pin is held in
 * start, and the second connects to it. Between rebuilds, measured() updates lamp texts in place.
 */
package at.melratec.pro

import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import at.melratec.rechenkern.WBEndpoint
import at.melratec.rechenkern.WBPoint
import at.melratec.rechenkern.WorkbenchDocument

/**
 * change takes a result callback and an action on the document. The callbacks here expect the
 * action to run first and the callback to receive the outcome.
 */
internal class WorkbenchAccessibilityList(
    private val ui: WorkshopUI,
    private val document: () -> WorkbenchDocument?,
    private val selected: () -> String?,
    private val select: (String?) -> Unit,
    private val change: (((Result<WorkshopWorkspace.State>) -> Unit, (WorkbenchDocument) -> Unit) -> Unit),
    private val edit: (String) -> Unit,
    private val message: (String) -> Unit,
) {
    private val content = ui.column(20).apply { tag = "circuit-accessibility-list" }
    private val status = ui.text("", 14, color = ui.theme.muted).apply {
        tag = "circuit-wire-status"
    }
    /**
     * Lamp text views by part id, refilled on each refresh so measured() can update readings
     * without a rebuild.
     */
    private val lamps = mutableMapOf<String, TextView>()
    /**
     * First pin chosen for a pending wire; null while no wire is in progress.
     */
    private var start: WBEndpoint? = null
    private var latest: WorkshopSnapshot? = null
    /**
     * Error text waiting to be shown and announced once; finish() clears it after the rebuild that
     * displays it.
     */
    private var notice: String? = null
    /**
     * Tag of the last pressed control. It outlives rebuilds so keepFocus() can find the matching
     * new view.
     */
    private var lastTag: Any? = null
    val sheet = WorkshopSheet(ui, "Schaltung als Liste", content, null)

    private fun section(title: String) = ui.text(title, 15, true, ui.theme.muted).apply {
        setPadding(0, ui.dp(18), 0, ui.dp(6))
        // The heading flag exists only from API 28, so older devices get plain text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
    }

    private fun rowButton(label: String, danger: Boolean = false, action: () -> Unit): Button = ui.button(label, action = action).apply {
        if (danger) setTextColor(ui.danger)
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        // This replaces the listener set by ui.button so the pressed view's tag is recorded before
        // the action runs. The tag is read at click time, so tags assigned after creation count.
        setOnClickListener { lastTag = it.tag; action() }
    }

    /**
     * Walks the view and all descendants depth-first, parent before children.
     */
    private fun View.tree(): Sequence<View> = sequence {
        yield(this@tree)
        val group = this@tree as? ViewGroup ?: return@sequence
        repeat(group.childCount) { yieldAll(group.getChildAt(it).tree()) }
    }

    // After a rebuild, moves screen-reader focus back to the control that was last pressed.
    private fun keepFocus() {
        val voice = ui.activity.getSystemService(AccessibilityManager::class.java)
            ?.isTouchExplorationEnabled ?: false
        val key = lastTag ?: return
        val restored = content.tree().firstOrNull { it.tag == key } ?: return
        // Focus is moved only when touch exploration is on. It is posted so the rebuilt view is
        // attached and laid out first.
        if (voice) restored.post {
            restored.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
        }
    }

    private fun spaced() = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(6) }

    /**
     * mutate() lets the tint and bounds apply to this copy without changing other users of the
     * same drawable.
     */
    private fun check() = ui.activity.getDrawable(Design.symbols.getValue("check"))!!.mutate().apply {
        setTint(ui.theme.accent); setBounds(0, 0, ui.dp(22), ui.dp(22))
    }

    private fun commit(action: (WorkbenchDocument) -> Unit) = change({ finish(it) }, action)

    /**
     * On failure the error is shown through message and kept as notice. refresh() then puts it in
     * the status line, which announce() speaks. Clearing it afterwards lets the next refresh show
     * the wire status again.
     */
    private fun finish(result: Result<WorkshopWorkspace.State>) {
        result.exceptionOrNull()?.let {
            notice = CircuitEditorPage.editError(it)
            message(notice!!)
        }
        refresh()
        notice?.let {
            announce()
            notice = null
        }
    }

    fun refresh() {
        val document = document() ?: return
        val source = start
        // A pending start is dropped when its part is gone from the document, so the list never
        // offers to connect to a deleted pin.
        if (source?.part?.let { document.part(it) } == null) start = null
        content.removeAllViews()
        lamps.clear()
        (status.parent as? ViewGroup)?.removeView(status)
        // A pending error takes the place of the wiring hint for this one rebuild.
        status.text = notice ?: WorkbenchAccessibility.wireStatus(document, start)
        content.addView(ui.row().apply {
            addView(status, LinearLayout.LayoutParams(0, -2, 1f))
            if (start != null) addView(ui.button("Abbrechen", action = {
                start = null; refresh(); announce()
            }).apply { tag = "circuit-wire-cancel" })
        })
        content.addView(section("Bauteile und Anschlüsse"))
        WorkbenchAccessibility.parts(document).forEach { item ->
            val card = ui.column(14).apply {
                background = Design.rounded(ui.theme.surface, ui.dp(16), ui.theme.line)
            }
            val marked = selected() == item.id
            card.addView(ui.row().apply {
                tag = "component-select-${item.label}"
                isClickable = true
                isFocusable = true
                minimumHeight = ui.dp(48)
                addView(ui.text(item.title, 16, true), LinearLayout.LayoutParams(0, -2, 1f))
                // The check mark is hidden from accessibility because the delegate below reports
                // the selection as the node's selected state.
                if (marked) addView(ImageView(ui.activity).apply {
                    setImageDrawable(check()); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams(ui.dp(22), ui.dp(22)))
                contentDescription = item.title
                accessibilityDelegate = object : View.AccessibilityDelegate() {
                    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                        super.onInitializeAccessibilityNodeInfo(host, info)
                        info.isSelected = marked
                    }
                }
                // Tapping the already selected part clears the selection; tapping any other part
                // selects it.
                setOnClickListener { lastTag = tag; select(if (marked) null else item.id); refresh() }
            })
            if (item.lamp) {
                // A reading is used only if the last snapshot matches the document's revision;
                // otherwise lampText receives null, so measurements from an older revision are
                // never shown.
                val lamp = (latest?.takeIf { it.document.revision == document.revision })
                    ?.frame?.lamps?.get(item.id)
                val text = WorkbenchAccessibility.lampText(lamp)
                card.addView(ui.text(text, 15).also {
                    lamps[item.id] = it
                    it.tag = "component-lamp-${item.label}"
                })
                if (lamp?.overloaded == true) card.addView(ui.text(
                    "Nennleistung überschritten – Überhitzung und Durchbrennen werden nicht simuliert.",
                    14,
                    color = ui.danger,
                ))
            }
            item.switchAction?.let { action ->
                card.addView(rowButton(action) {
                    commit { WorkbenchEditing.toggle(it, item.id) }
                }.apply {
                    tag = "component-switch-${item.label}"
                    item.switchDescription?.let { contentDescription = it }
                    // stateDescription exists only from API 30.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) item.switchState?.let { stateDescription = it }
                }, spaced())
            }
            if (item.editable) card.addView(rowButton("Bearbeiten") {
                    // The sheet closes before edit runs, so the editor opens over the normal view.
                    select(item.id); sheet.dismiss(); edit(item.id)
                }.apply { tag = "component-edit-${item.label}" }, spaced())
            item.pins.forEach { (pin, label) ->
                val endpoint = WBEndpoint.pin(item.id, pin)
                // The pin that matches start gets a check mark and the "Startanschluss" state, so
                // the pending wire is visible and audible.
                val active = start == endpoint
                card.addView(rowButton(label) { wire(endpoint) }.apply {
                    tag = "component-pin-${item.label}-$pin"
                    contentDescription = label
                    if (active) setCompoundDrawablesRelative(null, null, check(), null)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        stateDescription = if (active) "Startanschluss" else "Nicht ausgewählt"
                    }
                }, spaced())
            }
            content.addView(card, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(8) })
        }
        content.addView(section("Leitungen"))
        WorkbenchAccessibility.wires(document).forEachIndexed { index, item ->
            content.addView(ui.column(14).apply {
                background = Design.rounded(ui.theme.surface, ui.dp(16), ui.theme.line)
                addView(ui.text(item.title, 15, true))
                addView(ui.text(item.detail, 13, color = ui.theme.muted))
                addView(rowButton("Auswählen") {
                    select(item.id); sheet.dismiss()
                }.apply { tag = "wire-select-$index" }, spaced())
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(8) })
        }
        content.addView(section("Auswahl"))
        val key = selected()
        // Move and duplicate need the selected id to name a part. Delete below uses the raw key,
        // so a selected wire can be deleted but not moved or duplicated.
        val selectedPart = key?.let { document.part(it) }
        content.addView(rowButton("Auswahl verschieben") {
            selectedPart?.let { commit { document ->
                WorkbenchEditing.move(document, setOf(it.id), WBPoint(15, 0))
            } }
        }.apply {
            tag = "selection-move"
            isEnabled = selectedPart != null
            // Besides being disabled, the button is dimmed so sighted users also see it cannot be
            // used.
            alpha = if (selectedPart != null) 1f else 0.45f
        }, spaced())
        content.addView(rowButton("Auswahl duplizieren") {
            selectedPart?.let { duplicate(it.id) }
        }.apply {
            tag = "selection-duplicate"
            isEnabled = selectedPart != null
            alpha = if (selectedPart != null) 1f else 0.45f
        }, spaced())
        content.addView(rowButton("Auswahl löschen", true) {
            key?.let { id -> commit { WorkbenchEditing.delete(it, setOf(id)) } }
        }.apply {
            tag = "selection-delete"
            isEnabled = key != null
            alpha = if (key != null) 1f else 0.45f
        }, spaced())
        // Runs last so every new view with a tag exists before the search.
        keepFocus()
    }

    fun measured(snapshot: WorkshopSnapshot) {
        // Stored before any check, so a later refresh can use it once the revisions match.
        latest = snapshot
        val document = document() ?: return
        if (snapshot.document.revision != document.revision) return
        lamps.forEach { (id, view) ->
            val value = WorkbenchAccessibility.lampText(snapshot.frame.lamps[id])
            // Text is set only when it changed, so unchanged lamps are not redrawn and announced
            // on every frame.
            if (view.text.toString() != value) view.text = value
        }
    }

    private fun duplicate(id: String) {
        var duplicated: String? = null
        change({ result ->
            if (result.isSuccess) duplicated?.let(select)
            finish(result)
        }) { current ->
            duplicated = WorkbenchAccessibility.duplicate(current, id)
        }
    }

    private fun wire(endpoint: WBEndpoint) {
        val current = start
        // A first tap makes this pin the start. Tapping the same pin again cancels. Tapping a
        // different pin connects the two.
        if (current == null) {
            start = endpoint
            refresh()
            announce()
            return
        }
        if (current == endpoint) {
            start = null
            refresh()
            announce()
            return
        }
        change({ result ->
            result.onSuccess { start = null }
            finish(result)
            if (result.isSuccess) announce()
        }) { WorkbenchEditing.connect(it, current, endpoint) }
    }

    private fun announce() {
        status.announceForAccessibility(status.text)
    }

    fun show() = apply {
        // Rebuilt before showing so the sheet never opens with an outdated list.
        refresh()
        sheet.show()
    }
}
