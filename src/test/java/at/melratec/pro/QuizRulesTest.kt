package at.melratec.pro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under training, guided missions and the search ranking. */
class QuizRulesTest {
    private val day = 86_400_000L
    private fun question(unit: String) = TrainingQuestion("ohm", "a".repeat(64), unit)

    @Test
    fun trainingSchedulesCorrectAnswersOnDueDaysAndResetsOnMistakes() {
        var record = TrainingRecord(question("q1"), lastAttempt = 0, due = 0)
        val intervals = (1..6).map { step ->
            val now = record.due
            record = record.record(true, now)
            (record.due - now) / day
        }
        assertEquals(listOf(1L, 3L, 7L, 14L, 30L, 30L), intervals)
        // A repeat before the due time counts, but neither streak nor due moves.
        val early = record.record(true, record.due - 1)
        assertEquals(record.due, early.due)
        assertEquals(record.streak, early.streak)
        assertEquals(record.correctCount + 1, early.correctCount)
        // A mistake resets the interval and marks a weakness that is due at once.
        val wrong = early.record(false, 5 * day)
        assertEquals(0, wrong.streak)
        assertTrue(wrong.needsPractice)
        assertEquals(5 * day, wrong.due)
        // The weakness clears only on the second correct answer on a due day.
        val once = wrong.record(true, 5 * day)
        assertTrue(once.needsPractice)
        assertFalse(once.record(true, once.due).needsPractice)
        assertTrue(once.record(true, once.due - 1).needsPractice)
    }

    @Test
    fun trainingSessionValidity() {
        val questions = listOf(question("q1"), question("q2"))
        val open = TrainingSession(TrainingMode.due, questions)
        assertTrue(open.valid())
        assertTrue(open.copy(index = 1, answers = listOf(TrainingAnswer("a", true)), selectedAnswerID = null).valid())
        assertTrue(open.copy(answers = listOf(TrainingAnswer("a", true)), selectedAnswerID = "a").valid())
        assertTrue(open.copy(index = 2, answers = listOf(TrainingAnswer("a", true), TrainingAnswer("b", false))).finished)
        val broken = listOf(
            open.copy(questions = emptyList()),
            open.copy(questions = List(21) { question("q$it") }),
            open.copy(questions = listOf(question("q1"), question("q1"))),
            open.copy(index = 3),
            // Answers may run at most one ahead of the index, never behind it.
            open.copy(index = 1),
            open.copy(answers = listOf(TrainingAnswer("a", true), TrainingAnswer("b", true))),
            // Feedback must belong to the selected answer.
            open.copy(answers = listOf(TrainingAnswer("a", true)), selectedAnswerID = "b"),
            open.copy(selectedAnswerID = "not valid"),
            open.copy(index = 2, answers = listOf(TrainingAnswer("a", true), TrainingAnswer("b", true)), selectedAnswerID = "b"),
            open.copy(questions = listOf(TrainingQuestion("ohm", "short", "q1"))),
        )
        broken.forEachIndexed { index, session -> assertFalse("case $index", session.valid()) }
    }

    @Test
    fun missionFlowWalksTheFourStagesAndRestoresTheEarlierOnes() {
        var route: MainActivity.Route? = MainActivity.Route("mission", "ohm/lamp", position = 4, checked = true)
        val stages = mutableListOf<MissionStage>()
        while (route != null) {
            stages += MissionStage.of(route.question)
            assertEquals("ohm/lamp", route.id)
            route = MissionFlow.next(route)
        }
        assertEquals(MissionStage.entries, stages)
        // A fresh stage opens at the top with the hint closed.
        val next = MissionFlow.next(MainActivity.Route("mission", "ohm/lamp", position = 4, checked = true))!!
        assertEquals(0, next.position)
        assertFalse(next.checked)
        assertEquals(emptyList<Int>(), MissionFlow.earlierStages(MainActivity.Route("mission", "x")).map { it.question })
        assertEquals(listOf(0, 1, 2), MissionFlow.earlierStages(MainActivity.Route("mission", "x", question = 3)).map { it.question })
        assertEquals(MissionStage.REVEAL, MissionStage.of(9))
        assertNull(MissionStage.REVEAL.next)
    }

    @Test
    fun searchRanksExactTitlesFirstAndFiltersByKind() {
        val formulas = FormulaData("""{"mappings":[{"source":"U = R · I","expression":"U=R*I","standalone":false}],"inlineVariables":["U_1"]}""")
        val index = LearningSearchIndex(
            listOf(
                LearningSearchIndex.SearchTopic(
                    "ohm", "Ohmsches Gesetz", "Spannung, Strom und Widerstand",
                    listOf(LearningSearchIndex.SearchTerm("widerstand", "Widerstand", "Ein Widerstand begrenzt den Strom.")),
                    listOf(LearningSearchIndex.SearchUnit("u1", "reading", "Grundlagen", listOf(
                        ReadingBlock("Spannung berechnen", "Es gilt U = R · I für jeden Widerstand.", ""),
                    ))),
                ),
                LearningSearchIndex.SearchTopic("cap", "Kondensator", "Speicher für Ladung", emptyList(), emptyList()),
            ),
            formulas,
        )
        fun ids(query: String, kind: LearningSearchIndex.Kind? = null) = index.search(query, kind).map { it.id }
        // Exact title, then the topic bonus, then a body match.
        assertEquals(listOf("ohm/term/widerstand", "ohm", "ohm/u1/0"), ids("Widerstand"))
        assertEquals(listOf("ohm/u1/0"), ids("widerstand", LearningSearchIndex.Kind.SECTION))
        // A prefix needs three letters; umlauts match their ae/oe/ue spelling.
        assertEquals(ids("Widerstand"), ids("wid"))
        assertEquals(emptyList<String>(), ids("wi"))
        assertEquals(listOf("cap"), ids("fuer ladung"))
        // A formula is found by its own text and ranks above the section that holds it.
        assertEquals(listOf("ohm/u1/0/formula/U = R · I", "ohm/u1/0"), ids("U = R · I"))
        assertEquals(listOf("ohm/u1/0/formula/U = R · I"), ids("U = R · I", LearningSearchIndex.Kind.FORMULA))
        assertEquals(emptyList<String>(), ids("a".repeat(201)))
    }
}
