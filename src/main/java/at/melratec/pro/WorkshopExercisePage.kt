/*
 * Builds the exercise list screen and, for each exercise, a detail dialog that starts it. create
 * lays out one tappable card per entry of the app's exercise list and marks those already in the
 * stored completed set. Tapping a card opens detail, whose start button asks the workshop to
 * create a document from the exercise and then navigates to the editor. close should be called
 * when the page goes away, so that results arriving later are ignored.
 */
package at.melratec.pro

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import at.melratec.rechenkern.WorkshopExercise

class WorkshopExercisePage(
    private val activity: Activity,
    private val navigate: (String, String) -> Unit,
    private val back: () -> Unit,
) : AutoCloseable {
    private val ui = WorkshopUI(activity)
    private val app = activity.application as LearningApp
    /**
     * Set by close. The create callback checks it, so a late result neither navigates nor shows a
     * dialog.
     */
    private var closed = false
    fun create(): View {
        val root = ui.column(20)
        root.addView(ui.text("Drei Beispielaufgaben · Textentwürfe", 18, bold = true))
        root.addView(ui.text("Baue die Schaltung fertig und prüfe sie. Jede erstmals geschaffte Aufgabe bringt 20 XP; Wiederholen bleibt ohne zusätzliche Punkte.", 15, color = ui.theme.muted))
        // getOrThrow throws if the store failed to load, so the list cannot be built without
        // stored progress. LayoutParams(-1,-2) means MATCH_PARENT width and WRAP_CONTENT height,
        // with 12dp above each card.
        app.exercises.exercises.forEach { item -> root.addView(ui.column(16).apply { background = Design.rounded(ui.theme.surface, ui.dp(18), ui.theme.line); addView(ui.text(item.title, 18, bold = true)); addView(ui.text("${item.category} · Stufe ${item.level}", 13, color = ui.theme.muted)); addView(ui.text(if (item.id in app.storeResult.getOrThrow().state.completedExercises) "✓ Geschafft · 20 XP gespeichert" else "+20 XP beim ersten Erfolg", 13, color = ui.theme.accent)); isClickable = true; isFocusable = true; contentDescription = "${item.title}. Aufgabe öffnen"; setOnClickListener { detail(item) } }, LinearLayout.LayoutParams(-1,-2).apply { topMargin = ui.dp(12) }) }
        return ui.sheet("Aufgaben", back, ui.scroll(root))
    }
    /**
     * On success, navigate gets the route "editor" and the created value. On failure, only the
     * exception message is shown in a dialog and nothing navigates.
     */
    private fun detail(item: WorkshopExercise) = ui.dialog().setTitle(item.title).setView(taskContent(ui, item)).setNegativeButton("Schließen", null).setPositiveButton("Aufgabe beginnen") { _, _ -> app.workshop.create(item.instantiate()) { result -> if (!closed) { result.onSuccess { navigate("editor", it) }; result.exceptionOrNull()?.let { ui.dialog().setTitle("Nicht gespeichert").setMessage(it.message).setPositiveButton("Verstanden", null).show() } } } }.show()
    override fun close() { closed = true }

    companion object {
        /**
         * Kept in the companion so the task text can be built from any WorkshopUI without a page
         * instance.
         */
        fun taskContent(ui: WorkshopUI, exercise: WorkshopExercise): LinearLayout = ui.column(20).apply { addView(ui.text("Beispielaufgabe · Textentwurf · Stufe ${exercise.level}", 13, color=ui.theme.muted)); addView(ui.text(exercise.task, 16)); exercise.rules.forEach { addView(ui.text("• ${it.title}", 14)) }; addView(ui.text("Die Aufgabenprüfung verändert deine Schalterstellungen nicht. Dein Fortschritt zählt erst nach bestandener und gespeicherter Prüfung.", 13, color=ui.theme.muted)) }
    }
}
