/*
 * Reads flags and counts from LearningProgress once, in the constructor, and stores them; the
 * German labels are built from these stored values on each access, so later changes to the state
 * do not show up.
 */
package at.melratec.pro

/** Progress summary of one topic, derived from the given learning state. */
class TopicStatus(val topic: Topic, state: LearningProgress) {
    val started: Boolean
    val allSteps: Boolean
    val correct: Int
    val questionCount: Int
    val readingCount: Int
    private val bookmark: Int
    val readingNumber: Int

    init {
        allSteps = state.complete(topic)
        started = state.begun(topic) ||
                    state.readUnits[topic.key].orEmpty().isNotEmpty()
        correct = state.sectionCorrect(topic)
        questionCount = topic.questions.size
        readingCount = topic.blocks.size
        bookmark = state.position(topic).index
        // Gives a 1-based section number: a bookmark index of 2 shows 3 while in progress, a
        // finished topic shows its last block, and an unstarted or empty topic shows 0.
        readingNumber = when {
            !started || readingCount == 0 -> 0
            allSteps -> readingCount
            else -> bookmark + 1
        }
    }

    val hasReview: Boolean get() = topic.reviewQuestions.isNotEmpty()
    val label: String
        get() = when {
            allSteps -> "Fertig"
            started -> "In Arbeit"
            else -> "Neu"
        }

    val quizLabel: String get() = if (correct == 0) "Quiz offen" else "$correct von $questionCount richtig"

    /**
     * Clamps to at least 1 so that 0 is never shown as a section.
     */
    val readingLabel: String get() = "Abschnitt ${Math.max(1, readingNumber)} von $readingCount"

    val progressLabel: String
        get() = when {
            allSteps -> "Fertig · $quizLabel"
            started -> readingLabel
            else -> "Neu"
        }

    val currentSectionIndex: Int?
        get() = if (allSteps) null else topic.blocks.getOrNull(bookmark)?.part?.minus(1)

    fun trailLabel(current: Boolean): String = when {
        allSteps -> progressLabel
        started -> "In Arbeit · $readingLabel"
        current -> "Hier anfangen"
        else -> "Bereit"
    }
}
