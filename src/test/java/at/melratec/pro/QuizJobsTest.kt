/*
 * Drives MainActivity under Robolectric through four journeys from a fresh start: a topic quiz
 * with a recap, a training round in each TrainingMode, a guided mission across its stages and
 * tabs, and a search for a topic, a term and a formula. Each test finds views by tag, clicks them,
 * and then checks activity.route and activity.state rather than screen text. After every click the
 * main looper is advanced by 50 ms, so posted work and list layout have run. start must run first,
 * because it builds the activity and finishes the onboarding.
 */
package at.melratec.pro

import android.os.Looper
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

/** Quiz with recap, training rounds, a guided mission and search, each from the app's start. */
@RunWith(RobolectricTestRunner::class)
class QuizJobsTest {
    /**
     * A new activity is built by start before each test, so no state carries over between tests.
     */
    private lateinit var activity: MainActivity

    /** Runs posted work and the next frames, so list rows are laid out. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Searches only the activity window's decor view and returns null when no view there carries
     * the tag.
     */
    private fun view(tag: String): View? = activity.window.decorView.findViewWithTag(tag)

    /** Waits for a view that background work (the search) brings. */
    private fun await(tag: String): View {
        // Polls up to 200 times with a 5 ms sleep between tries; the sleep gives the search's
        // worker thread time to post its result.
        repeat(200) {
            idle()
            view(tag)?.let { return it }
            Thread.sleep(5)
        }
        // The failure names the tag, so a timeout shows which view never came.
        throw AssertionError("missing $tag")
    }

    private fun click(tag: String) {
        // The tag is the assertion message, so a missing view fails with its tag instead of a bare
        // NullPointerException.
        assertNotNull(tag, view(tag))
        view(tag)!!.performClick()
        idle()
    }

    /**
     * JUnit runs this before each test.
     */
    @Before
    fun start() {
        // A finger on the screen: lists restore their position only in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A fresh install opens on the onboarding, so every test starts past it on Today.
        click("onboarding_done")
    }

    /**
     * A getter, so the topics are recomputed for the current profile on each access.
     */
    private val topics get() = activity.catalog.topics(activity.state.profile)

    @Test
    fun passesAQuizWithOneWrongAndOneRightAnswerAndSavesTheRecap() {
        // The topic needs questions and a summary, so that saving the recap can be checked.
        val topic = topics.first { it.questions.isNotEmpty() && it.summaryID.isNotEmpty() }
        activity.navigate(MainActivity.Route("quiz", topic.id))
        idle()
        // Only the first question gets a wrong answer before its retry; every question is then
        // answered correctly.
        topic.questions.forEachIndexed { index, question ->
            if (index == 0) {
                // Any answer other than the correct one gives the wrong case.
                click("quiz_answer_${question.answers.first { it.id != question.correctID }.id}")
                click("quiz_check")
                assertNotNull(view("feedback_wrong"))
                click("answer_retry")
            }
            click("quiz_answer_${question.correctID}")
            click("quiz_check")
            assertNotNull(view("feedback_correct"))
            assertNotNull(view("question_xp"))
            click("answer_next")
        }
        // The answer_next after the last question leads to the recap.
        assertEquals("recap", activity.route.kind)
        // The wrong first try is followed by a retry, and the count still equals all questions, so
        // that try is not held against the topic.
        assertEquals(topic.questions.size, activity.state.correct(topic))
        click("summary_save")
        // orEmpty turns a missing entry for topic.key into an empty set, so the check fails
        // instead of throwing.
        assertTrue(topic.summaryID in activity.state.readUnits[topic.key].orEmpty())
        assertNotNull(view("summary_topic"))
    }

    @Test
    fun runsATrainingRoundInEachModeAndReadsAnExplanation() {
        val topic = topics.first { it.questions.isNotEmpty() }
        val question = topic.questions.first()
        // A wrong lesson answer makes the question a weakness that is due at once.
        activity.save { it.recordLessonAnswer(topic, question, question.answers.first { a -> a.id != question.correctID }.id) }
        activity.navigate(MainActivity.Route("training"))
        idle()
        for (mode in TrainingMode.entries) {
            click("training_start_${mode.name}")
            // The loop also ends when training or session is null, because null == false is false.
            while (activity.state.training?.session?.finished == false) {
                // Resolves the current session question to its unit to learn its correct answer
                // ID.
                val unit = TrainingCatalog.of(activity.catalog).resolve(activity.state.training!!.session!!.current!!)!!.unit
                // The weakness round is answered wrongly, so the question stays due for the next round.
                val answer = if (mode == TrainingMode.weaknesses) unit.answers.first { it.id != unit.correctID }.id else unit.correctID
                click("training_answer_$answer")
                click("training_check")
                // In exam mode check alone moves on; no feedback and no next button are expected.
                if (mode == TrainingMode.exam) continue
                assertNotNull(view("training_feedback"))
                if (mode == TrainingMode.weaknesses) {
                    click("training_explanation_${unit.id}")
                    assertNotNull(view("training_reading_title"))
                    // Back returns from the explanation to the training feedback, where
                    // training_next is pressed.
                    activity.back()
                    idle()
                }
                click("training_next")
            }
            assertNotNull(mode.name, view("training_result"))
            click("training_finish")
            // Finishing clears the session, but the records stay.
            assertNull(activity.state.training?.session)
        }
        // Only the one question answered in the lesson has a record. Its due time lies after now,
        // so the later correct rounds rescheduled it after the weakness round.
        val record = activity.state.training!!.records.values.single()
        assertEquals(4, record.attempts)
        assertTrue(record.due > System.currentTimeMillis())
    }

    @Test
    fun walksAMissionThroughItsStagesAndKeepsItAcrossTabs() {
        val topic = topics.first { it.workshops.isNotEmpty() }
        fun stage() = MissionStage.of(activity.route.question)
        // tab_2 lists the workshops; opening a topic's workshop starts the mission at its first
        // stage.
        click("tab_2")
        click("workshop_topic_${topic.id}")
        assertEquals("mission", activity.route.kind)
        assertEquals(MissionStage.TOPIC, stage())
        // Two steps lead from TOPIC to COMPARISON.
        click("guided_next")
        click("guided_next")
        assertEquals(MissionStage.COMPARISON, stage())
        // Scrolls 400 dp so that the hint row is laid out and can be found by tag.
        activity.list!!.scrollListBy(activity.dp(400))
        idle()
        click("guided_hint")
        assertNotNull(view("guided_hint_text"))
        // Leaving the tab and coming back must keep the mission at the same stage.
        click("tab_0")
        click("tab_2")
        assertEquals(MissionStage.COMPARISON, stage())
        // Back goes one stage back, from COMPARISON to PREPARATION.
        activity.back()
        idle()
        assertEquals(MissionStage.PREPARATION, stage())
        click("guided_next")
        click("guided_next")
        assertEquals(MissionStage.REVEAL, stage())
        activity.list!!.scrollListBy(activity.dp(400))
        idle()
        assertNotNull(view("guided_solution"))
        // REVEAL has no next stage, so this next ends the mission, returns to the workshop and
        // clears missionRoute.
        click("guided_next")
        assertEquals("workshop", activity.route.kind)
        assertNull(activity.missionRoute)
    }

    @Test
    fun findsATopicATermAndAFormulaAndOpensEach() {
        // Builds the search data directly, so that the queries are taken from content that must
        // produce hits.
        val data = LearningSearchState.require(activity, activity.catalog, activity.state.profile)
        val topic = data.topics.first { it.terms.isNotEmpty() }
        val term = topic.terms.first()
        val formulas = Formulas.data(activity)
        // The query is the source text of the first formula segment found in any block's body or
        // fact.
        val formula = data.topics.asSequence().flatMap { it.units }.flatMap { it.blocks }
            .flatMap { formulas.contentSegments("${it.body} ${it.fact}") }
            .filterIsInstance<FormulaData.Segment.Formula>().first().source
        val formulaHit = data.index.search(formula, LearningSearchIndex.Kind.FORMULA).first()
        // Types the query and clicks the hit; both steps wait, because the search runs on a
        // background thread.
        fun find(query: String, id: String) {
            (await("learning_search_field") as EditText).setText(query)
            await("search_result_$id").performClick()
            idle()
        }
        click("learning_search_open")
        find(topic.title, topic.id)
        assertEquals("lesson", activity.route.kind)
        assertEquals(topic.id, activity.route.id)
        activity.back()
        find(term.title, "${topic.id}/term/${term.id}")
        assertEquals(term.title, (view("search_term_title") as android.widget.TextView).text.toString())
        activity.back()
        // The kind filter narrows the hits to formulas.
        click("search_filter")
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The filter menu's item IDs are the Kind ordinals.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(LearningSearchIndex.Kind.FORMULA.ordinal))
        find(formula, formulaHit.id)
        // A formula hit opens the nachlese route with its unit selected.
        assertEquals("nachlese", activity.route.kind)
        assertEquals(formulaHit.unitID, activity.route.selected)
        // The block at the hit's section index must be shown.
        assertNotNull(await("reading_block_${formulaHit.sectionIndex}"))
    }
}
