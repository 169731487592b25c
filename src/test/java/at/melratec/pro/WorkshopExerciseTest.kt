package at.melratec.pro

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WorkshopExerciseTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun until(what: String, condition: () -> Boolean) {
        repeat(600) {
            idle()
            if (condition()) return
            Thread.sleep(15)
        }
        fail(what)
    }

    private fun View.tree(): Sequence<View> = sequence {
        yield(this@tree)
        if (this@tree is ViewGroup) repeat(childCount) { yieldAll(getChildAt(it).tree()) }
    }

    private fun tap(view: View) { assertTrue(view.performClick()); idle() }
    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView
    private fun texts(view: View) = view.tree().filterIsInstance<TextView>().map { it.text.toString() }.toList()
    private fun MainActivity.described(text: String): View = window.decorView.tree().first { it.contentDescription == text }

    @Test
    fun openingEveryExerciseFailingOneRuleAndSolvingOneForItsXpOnce() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (activity.route.kind == "onboarding") tap(activity.window.decorView.findViewWithTag("onboarding_done"))
        tap(activity.window.decorView.findViewWithTag("tab_2"))
        val app = activity.application as LearningApp
        tap(activity.described("Aufgaben. je +20 XP"))
        assertEquals("exercises", activity.route.kind)
        val exercises = app.exercises.exercises
        exercises.forEach { exercise ->
            tap(activity.described("${exercise.title}. Aufgabe öffnen"))
            assertTrue(exercise.task in texts(dialog()))
            ShadowDialog.getLatestDialog().dismiss()
        }
        val exercise = exercises.first { it.id == "exercise-single-switch" }
        tap(activity.described("${exercise.title}. Aufgabe öffnen"))
        tap(dialog().findViewWithTag("sheet_confirm"))
        val saved = { activity.window.decorView.findViewWithTag<TextView>("editor_saved")?.text.toString() == "Automatisch gespeichert" }
        until("the exercise opens in the editor") { activity.route.kind == "editor" && saved() }
        fun check(): List<String> {
            until("the check can start") { activity.window.decorView.findViewWithTag<View>("exercise_check")?.isEnabled == true }
            tap(activity.window.decorView.findViewWithTag("exercise_check"))
            until("the result shows") { dialog().findViewWithTag<View>("exercise_completion") != null }
            return texts(dialog()).also { ShadowDialog.getLatestDialog().dismiss() }
        }

        val failed = check()
        assertTrue(failed.first { it.startsWith("Noch nicht geschafft") }.isNotEmpty())
        // Each check card shows its verdict above the rule's title.
        assertTrue(failed[failed.indexOf("S1 schaltet die Lampe") - 1] != "✓ Bestanden")

        tap(activity.described("Schaltungsmenü"))
        (dialog().findViewWithTag<View>("sheet_list") as ListView).let { it.performItemClick(it, 3, 3L) }
        idle()
        listOf("U1-p0" to "S1-p0", "S1-p1" to "E1-p0").forEachIndexed { index, (a, b) ->
            tap(dialog().findViewWithTag("component-pin-$a"))
            tap(dialog().findViewWithTag("component-pin-$b"))
            until("wire ${index + 1} is drawn") { saved() && dialog().findViewWithTag<View>("wire-select-${index + 2}") != null }
        }
        ShadowDialog.getLatestDialog().dismiss()

        assertTrue("Geschafft und gespeichert · +20 XP" in check())
        assertEquals(setOf(exercise.id), app.storeResult.getOrThrow().state.completedExercises.toSet())
        assertTrue("Schon geschafft · Die 20 XP wurden bereits vergeben." in check())
        assertEquals(setOf(exercise.id), app.storeResult.getOrThrow().state.completedExercises.toSet())
    }
}
