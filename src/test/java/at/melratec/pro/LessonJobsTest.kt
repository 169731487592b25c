package at.melratec.pro

import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import java.time.Duration

/** Learning path, chapter, lesson reading up to the quiz and the glossary sheet, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class LessonJobsTest {
    private lateinit var activity: MainActivity

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** The view in the window (or in the open sheet) whose text or spoken label starts with [label]. */
    private fun find(label: String, root: View = activity.window.decorView): View {
        fun search(view: View): View? {
            val spoken = view.contentDescription?.toString().orEmpty()
            val shown = (view as? TextView)?.text?.toString().orEmpty()
            if (view.isShown && (spoken.startsWith(label) || shown.startsWith(label))) return view
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) search(view.getChildAt(i))?.let { return it }
            return null
        }
        search(root)?.let { return it }
        // Rows below the fold of the page's list are built once they are scrolled to.
        val list = activity.list.takeIf { root === activity.window.decorView }
        for (row in 0 until (list?.count ?: 0)) {
            list!!.setSelection(row)
            idle()
            search(root)?.let { return it }
        }
        throw AssertionError("missing $label")
    }

    private fun click(label: String, root: View = activity.window.decorView) {
        find(label, root).performClick()
        idle()
    }

    private val sheet: View get() = ShadowDialog.getLatestDialog().window!!.decorView

    @Before
    fun start() {
        // A phone is used by touch, where lists jump to a chosen row.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.window.decorView.findViewWithTag<View>("onboarding_done").performClick()
        idle()
    }

    @Test
    fun followsThePathIntoAChapterItsGoalsAndALesson() {
        activity.window.decorView.findViewWithTag<View>("tab_1").performClick()
        idle()
        assertEquals("path", activity.route.kind)
        val chapter = activity.catalog.chapters.first()
        click("Kapitel 1: ${chapter.title}")
        assertEquals(MainActivity.Route("chapter", chapter.id).id, activity.route.id)
        assertEquals(chapter.title, activity.window.decorView.findViewWithTag<TextView>("chapter_title").text)
        click("Das lernst du")
        assertEquals(chapter.title, sheet.findViewWithTag<TextView>("sheet_title").text)
        find(chapter.goals.first(), sheet)
        ShadowDialog.getLatestDialog().dismiss()
        click(chapter.stops.first().title + ".")
        assertEquals("lesson", activity.route.kind)
        assertEquals(chapter.stops.first().topicID, activity.route.id)
        // Read on to a later section, leave, and come back through Today's "Weiterlernen".
        val rail = { activity.window.decorView.findViewWithTag<LessonProgress>("lesson_rail") }
        activity.list!!.smoothScrollBy(activity.list!!.height * 2, 300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val section = rail().progress
        assertTrue(section > 1)
        click("Lektion schließen")
        click("Heute")
        find("Abschnitt $section von")
        click("Weiterlernen")
        assertEquals(section, rail().progress)
    }

    @Test
    fun readsAnIllustratedAndATextReadingToTheEndAndStartsTheQuiz() {
        val topic = activity.catalog.byID.getValue("stromkreis")
        activity.openTopic(topic)
        idle()
        val list = activity.findViewById<ListView>(R.id.lesson_list)!!
        // The scroll reading opens with its title page and the lesson illustration.
        assertNotNull(list.findViewWithTag<View>("lesson_title_page"))
        val firstRow = list.getChildAt(0) as android.view.ViewGroup
        assertTrue((0 until firstRow.childCount).any { firstRow.getChildAt(it).javaClass.simpleName == "LessonIllustrationView" })
        // The section sheet jumps to a later section, the end row and back to the first block.
        click("Abschnitte der Lektion")
        click("4. ", sheet)
        assertEquals(4, activity.window.decorView.findViewWithTag<LessonProgress>("lesson_rail").progress)
        click("Abschnitte der Lektion")
        click("Zum Abschluss", sheet)
        assertEquals("Deine Lektion", list.findViewWithTag<TextView>("lesson_completion").text)
        click("Abschnitte der Lektion")
        click("1. ${topic.blocks.first().block.title}", sheet)
        assertEquals(0, list.firstVisiblePosition)
        // Scrolling through marks both readings as read; the text reading ends with its medium.
        val last = topic.blocks.indexOfLast { it.mediaID.isNotEmpty() }
        var sawMedium = false
        while (list.canScrollVertically(1)) {
            list.scrollListBy(list.height / 3)
            idle()
            sawMedium = sawMedium || list.findViewWithTag<View>("lesson_media_$last") != null
        }
        assertTrue(sawMedium)
        assertTrue(activity.state.complete(topic))
        assertEquals("Thema gelesen", list.findViewWithTag<TextView>("lesson_completion").text)
        click("Quiz starten")
        assertEquals("quiz", activity.route.kind)
        assertEquals(topic.id, activity.route.id)
    }

    @Test
    fun glossarySheetListsTheTopicsTermsAndOpensOne() {
        val topic = activity.catalog.byID.getValue("stromkreis")
        activity.openTopic(topic)
        idle()
        click("Begriffe öffnen")
        assertEquals("Begriffe", sheet.findViewWithTag<TextView>("sheet_title").text)
        val term = topic.terms.first()
        click("${term.title}, geschlossen", sheet)
        find("${term.title}, geöffnet", sheet)
        assertTrue(term.body in MainStart.visibleTexts(sheet).joinToString(" "))
    }
}
