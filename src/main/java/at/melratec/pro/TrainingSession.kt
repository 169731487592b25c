/*
 * Holds one immutable training run: `index` points at the current question, `answers` records
 * responses by question position, and `selectedAnswerID` is the pending choice; `valid()` checks
 * these stay consistent.
 */
package at.melratec.pro

data class TrainingSession(
    val mode: TrainingMode,
    val questions: List<TrainingQuestion>,
    val index: Int = 0,
    val selectedAnswerID: String? = null,
    val answers: List<TrainingAnswer> = emptyList()
) {
    /**
     * `index` runs from 0 to `questions.size`; reaching the size means no current question
     * remains.
     */
    val finished: Boolean get() = index == questions.size
    val current: TrainingQuestion? get() = questions.getOrNull(index)
    val feedback: TrainingAnswer? get() = answers.getOrNull(index)

    /**
     * `answers` may lead `index` by at most one, capped at the question count. With 5 questions
     * and index 2, it holds 2 or 3 entries; a third is the feedback, which must match the
     * selection.
     */
    fun valid(): Boolean =
        questions.size in 1..20 &&
            questions.map(TrainingQuestion::id).toSet().size == questions.size &&
            index in 0..questions.size &&
            answers.size in index..(index + 1).coerceAtMost(questions.size) &&
            answers.all { contentID.matches(it.answerID) } &&
            questions.all(TrainingQuestion::valid) &&
            selectedAnswerID?.let { contentID.matches(it) && !finished } != false &&
            (feedback == null || selectedAnswerID == feedback?.answerID)
}
