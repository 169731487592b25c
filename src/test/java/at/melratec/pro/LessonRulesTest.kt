package at.melratec.pro

import android.graphics.Color
import android.text.Spanned
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The reading rules of the lesson page and the chapter trail. */
@RunWith(RobolectricTestRunner::class)
class LessonRulesTest {
    @Test
    fun readerSnapPicksTheEdgeOnlyWhenTheFlingReachesIt() {
        // Forward: a section still 200 px below the viewport snaps to its bottom only when the fling goes further.
        assertEquals(200, ReaderSnap.distance(true, 0, 1200, null, 100, 80, 120, 1000, 250, 50))
        assertNull(ReaderSnap.distance(true, 0, 1200, null, 100, 80, 120, 1000, 150, 50))
        // Forward within the edge: the bottom goes to the forward reading line.
        assertEquals(940, ReaderSnap.distance(true, 0, 1020, null, 100, 80, 120, 1000, 0, 50))
        // Backward: a section begun 300 px above the line snaps to its top only past that distance.
        assertEquals(-320, ReaderSnap.distance(false, -200, 900, null, 100, 80, 120, 1000, 400, 50))
        assertNull(ReaderSnap.distance(false, -200, 900, null, 100, 80, 120, 1000, 250, 50))
        // Backward near the top: the previous row comes back, or nothing when it is not laid out.
        assertEquals(-420, ReaderSnap.distance(false, 80, 900, -300, 100, 80, 120, 1000, 0, 50))
        assertNull(ReaderSnap.distance(false, 80, 900, null, 100, 80, 120, 1000, 0, 50))
    }

    @Test
    fun lessonSnapAlignsToTheNearerEdgeUnlessTheUnitFillsTheViewOrAccessibilityIsOn() {
        assertEquals(-100, LessonSnap.delta(-100, 300, 1000, false))
        assertEquals(100, LessonSnap.delta(-200, 300, 1000, false))
        assertNull(LessonSnap.delta(-100, 3000, 1000, false))
        assertNull(LessonSnap.delta(-100, 300, 1000, true))
    }

    @Test
    fun chromeHidesAfterForwardTravelAndReturnsOnTheWayBack() {
        val chrome = LessonChrome()
        assertFalse(chrome.scroll(30, false, false, false))
        assertFalse(chrome.scroll(20, true, false, false))
        assertTrue(chrome.scroll(4, true, false, false))
        // A turn restarts the count: after 10 forward, 5 back counts as 5, and 8 more make 13.
        assertTrue(chrome.scroll(10, true, false, false))
        assertTrue(chrome.scroll(-5, true, false, false))
        assertFalse(chrome.scroll(-8, true, false, false))
        chrome.force(true)
        assertFalse(chrome.scroll(0, true, true, false))
    }

    @Test
    fun progressRailStaysWithinItsSteps() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rail = LessonProgress(activity, 5)
        rail.progress = 9
        assertEquals(5, rail.progress)
        rail.progress = 0
        assertEquals(1, rail.progress)
    }

    @Test
    fun chapterProgressFollowsTheCompletedAndTheStartedStop() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val catalog = activity.catalog
        val chapter = catalog.chapters.first()
        val (first, second) = chapter.stops.map { catalog.byID.getValue(it.topicID) }
        var state = LearningProgress()
        assertEquals(0, ChapterProgress.of(catalog, chapter, state).current)
        first.blocks.indices.forEach { state = state.lastBlockVisible(first, it) }
        state = state.remember(second, 1)
        val progress = ChapterProgress.of(catalog, chapter, state)
        assertEquals(setOf(0), progress.completed)
        assertEquals(1, progress.current)
        assertEquals(1, progress.startedCurrent)
        second.blocks.indices.forEach { state = state.lastBlockVisible(second, it) }
        assertNull(ChapterProgress.of(catalog, chapter, state).current)
    }

    @Test
    fun onlyTheActiveLessonBlockHighlightsItsEmphasis() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = activity.formulaText("Der **Schalter** schließt.", 17f, Color.WHITE, activeLesson = false) as TextView
        fun highlight() = (view.text as Spanned).getSpans(0, view.text.length, LessonHighlightSpan::class.java).single().color
        assertEquals(Color.TRANSPARENT, highlight())
        setLessonActive(view, true)
        assertEquals(Design.lime and 0x00FFFFFF or 0x4D000000, highlight())
        setLessonActive(view, false)
        assertEquals(Color.TRANSPARENT, highlight())
    }
}
