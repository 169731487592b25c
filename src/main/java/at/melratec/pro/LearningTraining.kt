/*
 * Keeps one practice record per question, keyed by question id, plus an optional running session,
 * and rebuilds both from JSON. record reuses a question's record, or creates one whose lastAttempt
 * and due are now, and hands the counting to TrainingRecord.record. parse reads each field
 * strictly, so a missing field throws, and it ends with valid, so parsed data passes the same
 * rules as built data.
 */
package at.melratec.pro

import com.google.gson.JsonObject

data class LearningTraining(
    val version: Int = 1,
    val records: Map<String, TrainingRecord> = emptyMap(),
    val session: TrainingSession? = null,
) {
    fun record(question: TrainingQuestion, correct: Boolean, now: Long): LearningTraining {
        // For a first attempt at now = 5000, the new record starts with lastAttempt = 5000 and due
        // = 5000 before being updated.
        val current = records[question.id] ?: TrainingRecord(question = question, lastAttempt = now, due = now)
        val updated = current.record(correct, now)
        return copy(records = records + (question.id to updated))
    }

    fun valid(): Boolean {
        // Only version 1 is accepted, with at most 10,000 records.
        if (version != 1 || records.size > 10_000) return false
        // Each map key must equal its question's id; record keeps this by always keying with
        // question.id.
        if (records.any { it.key != it.value.question.id || !it.value.valid() }) return false
        // A missing session counts as valid, because null is not false.
        return session?.valid() != false
    }

    companion object {
        private fun parseQuestion(json: JsonObject): TrainingQuestion =
            TrainingQuestion(json.text("topicID"), json.text("signature"), json.text("unitID"))

        fun parse(json: JsonObject): LearningTraining {
            val records =
                requireNotNull(objectOrNull(json, "records"))
                    .entrySet()
                    .associate { (questionID, value) ->
                        val source = value.asJsonObject
                        val record =
                            TrainingRecord(
                                question =
                                    parseQuestion(
                                        requireNotNull(objectOrNull(source, "question")),
                                    ),
                                attempts = source["attempts"].asInt,
                                correctCount = source["correctCount"].asInt,
                                streak = source["streak"].asInt,
                                needsPractice = source["needsPractice"].asBoolean,
                                lastAttempt = source["lastAttempt"].asLong,
                                due = source["due"].asLong,
                            )
                        questionID to record
                    }
            val session =
                objectOrNull(json, "session")?.let { source ->
                    TrainingSession(
                        mode = TrainingMode.valueOf(source.text("mode")),
                        questions = objects(source, "questions").map(::parseQuestion),
                        index = source["index"].asInt,
                        selectedAnswerID = source.text("selectedAnswerID").ifEmpty { null },
                        answers =
                            objects(source, "answers").map { answer ->
                                TrainingAnswer(answer.text("answerID"), answer["correct"].asBoolean)
                            },
                    )
                }
            return LearningTraining(json["version"].asInt, records, session).also {
                // The check throws IllegalArgumentException, so corrupt stored data never yields
                // an object.
                require(it.valid()) { "Übungsstand beschädigt" }
            }
        }
    }
}
