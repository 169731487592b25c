/*
 * Extension functions run a training session stored inside LearningProgress. The steps are: start
 * builds a session from the catalog, select stores an answer, check records the result and appends
 * it to the session, advance moves on, and end clears the session. Every step returns a new copy
 * instead of changing the receiver. Start, select, check and advance return null when the session
 * state or the catalog refuses the step. Lesson answers are recorded without any session.
 */
package at.melratec.pro

import java.security.MessageDigest
import kotlin.random.Random

internal val contentID = Regex("[A-Za-z0-9_-]{1,80}")
internal val hex64 = Regex("[0-9a-fA-F]{64}")

/**
 * Each digest byte is formatted as two lowercase hex digits, which gives the 64-character form
 * that hex64 accepts.
 */
fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
    .digest(value.toByteArray())
    .joinToString("") { "%02x".format(it) }

fun LearningProgress.startTraining(
    catalog: TrainingCatalog,
    mode: TrainingMode,
    now: Long,
    limit: Int = 10,
    random: Random = Random.Default,
): LearningProgress? {
    // Only one session can be open at a time, so starting while one exists returns null rather
    // than replacing it.
    if (training?.session != null) return null
    val session = catalog.makeSession(mode, this, now, limit, random) ?: return null
    return copy(training = (training ?: LearningTraining()).copy(session = session))
}

fun LearningProgress.selectTraining(catalog: TrainingCatalog, answerID: String): LearningProgress? {
    val session = training?.session ?: return null
    val question = catalog.resolve(session.current ?: return null)?.unit ?: return null
    // A selection is refused once feedback exists, when the ID is not among the question's
    // answers, or when the catalog rejects the session.
    if (session.feedback != null || question.answers.none { it.id == answerID } || !catalog.validate(session)) {
        return null
    }
    return copy(training = training!!.copy(session = session.copy(selectedAnswerID = answerID)))
}

fun LearningProgress.checkTraining(catalog: TrainingCatalog, now: Long): LearningProgress? {
    val session = training?.session ?: return null
    val id = session.current ?: return null
    val selected = session.selectedAnswerID ?: return null
    val question = catalog.resolve(id)?.unit ?: return null
    if (session.feedback != null || !catalog.validate(session)) return null
    // Correctness compares answer IDs only.
    val correct = selected == question.correctID
    val answered = session.copy(answers = session.answers + TrainingAnswer(selected, correct))
    // In exam mode there is no feedback step, so move straight on to the next question.
    val nextSession = if (answered.mode == TrainingMode.exam) {
        answered.copy(index = answered.index + 1, selectedAnswerID = null)
    } else {
        answered
    }
    // Per-question statistics are recorded before the updated session is stored.
    return copy(training = training!!.record(id, correct, now).copy(session = nextSession))
}

fun LearningProgress.advanceTraining(catalog: TrainingCatalog): LearningProgress? {
    val session = training?.session ?: return null
    // Advancing requires feedback to be present, and clearing the selection lets the next question
    // be answered.
    if (session.feedback == null || !catalog.validate(session)) return null
    return copy(
        training = training!!.copy(session = session.copy(index = session.index + 1, selectedAnswerID = null))
    )
}

fun LearningProgress.endTraining(): LearningProgress {
    if (training?.session == null) return this
    return copy(training = training!!.copy(session = null))
}

fun LearningProgress.recordLessonAnswer(
    topic: Topic,
    question: Question,
    answerID: String,
    now: Long = System.currentTimeMillis(),
): LearningProgress {
    // A question that is not in the topic, or an unknown answer ID, leaves the progress unchanged.
    if (topic.allQuestions.none { it == question } || question.answers.none { it.id == answerID }) return this
    // The topic revision serves as the signature.
    val reference = TrainingQuestion(topic.id, topic.revision, question.id)
    return copy(training = (training ?: LearningTraining()).record(reference, answerID == question.correctID, now))
}
