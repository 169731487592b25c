package at.melratec.pro

import at.melratec.rechenkern.WorkbenchDocument
import at.melratec.rechenkern.WorkshopExerciseResult
import com.google.gson.JsonObject

/**
 * Reading and quiz state of the learning section.
 */
data class LearningProgress(
    val schema: Int = 1,
    /** Topic key -> IDs of the units read. */
    val readUnits: Map<String, Set<String>> = emptyMap(),
    /** Resume point per topic. */
    val positions: Map<String, ReadingPosition> = emptyMap(),
    /** "thema/frage". */
    val correctQuestions: Set<String> = emptySet(),
    val lastTopicID: String? = null,
    val completedExercises: Set<String> = emptySet(),
    val hasOnboarded: Boolean = false,
    val profile: LearnerProfile = LearnerProfile(),
    val training: LearningTraining? = null,
    /** Optional data from an iPhone backup; adds bonus XP. */
    val iphone: JsonObject? = null,
) {
    /**
     * A topic without readings counts as complete, because containsAll on an empty list is true.
     * Read units are keyed by topic.key, not topic.id.
     */
    fun complete(topic: Topic): Boolean =
        readUnits[topic.key].orEmpty().containsAll(topic.readings.map { it.id })

    fun begun(topic: Topic): Boolean = topic.key in positions

    fun correct(topic: Topic): Int =
        topic.allQuestions.count { "${topic.id}/${it.id}" in correctQuestions }

    fun profileCorrect(catalog: Catalog): Int =
        correctQuestions.intersect(catalog.profileQuestionKeys).size

    fun sectionCorrect(topic: Topic): Int =
        topic.questions.count { "${topic.id}/${it.id}" in correctQuestions }

    /**
     * Only keys still in the catalog count, so stale entries add nothing. Example: 3 correct
     * questions and 2 awarded exercises give 30 + 40 = 70, plus the backup bonus.
     */
    fun xp(catalog: Catalog): Int =
        correctQuestions.intersect(catalog.allQuestionKeys).size * 10 +
            completedExercises.intersect(ExerciseAward.ids).size * 20 + IphoneBackupFormat.bonusXP(iphone)

    /**
     * The set makes a repeated accepted result idempotent.
     */
    fun completeExercise(result: WorkshopExerciseResult, document: WorkbenchDocument): LearningProgress =
        if (ExerciseAward.accepts(result, document)) copy(completedExercises = completedExercises + result.exerciseID)
        else this

    /** Reading position; clamped so it still lands on existing content. */
    fun position(topic: Topic): ReadingPosition {
        val position = positions[topic.key] ?: return ReadingPosition(index = 0)
        // The topic needs at least one block, since coerceIn throws when lastIndex is -1. Example:
        // a stored index of 12 with 8 blocks becomes 7.
        return position.copy(index = position.index.coerceIn(0, topic.blocks.lastIndex))
    }

    /** A finished topic reopens at the top; otherwise at the stored position. */
    fun entry(topic: Topic): ReadingPosition =
        if (complete(topic)) ReadingPosition(index = 0) else position(topic)

    /** Where to resume; a finished target redirects to the next one not yet taken. */
    fun resume(catalog: Catalog): Topic {
        // Fallback order is the last topic if unfinished, then the first begun and unfinished
        // topic, then the first unfinished one, then the first topic. first() throws on an empty
        // catalog.
        catalog.byID[lastTopicID]?.let { if (!complete(it)) return it }
        return catalog.orderedTopics.firstOrNull { it.key in positions && !complete(it) }
            ?: catalog.orderedTopics.firstOrNull { !complete(it) }
            ?: catalog.orderedTopics.first()
    }

    /** Subtitle for the topic tiles. */
    fun status(topic: Topic): String {
        if (complete(topic)) return "Fertig · " + if (correct(topic) == 0) "Quiz offen"
        else "${correct(topic)} von ${topic.allQuestions.size} richtig"
        // The stored index is zero-based, so one is added for display.
        if (topic.key in positions) return "Abschnitt ${position(topic).index + 1} von ${topic.blocks.size}"
        return "${topic.blocks.size} Abschnitte · Quiz freiwillig"
    }

    fun remember(topic: Topic, index: Int, offset: Int = 0): LearningProgress {
        // The offset must be zero or negative.
        require(index in topic.blocks.indices && offset <= 0)
        return copy(
            positions = positions + (topic.key to ReadingPosition(index, offset)),
            lastTopicID = topic.id,
        )
    }

    fun lastBlockVisible(topic: Topic, index: Int): LearningProgress {
        require(index in topic.blocks.indices)
        val current = topic.blocks[index]
        // Only the last block of a unit marks the unit as read.
        if (!current.lastInUnit) return this
        return copy(readUnits = readUnits + (topic.key to readUnits[topic.key].orEmpty() + current.unitID))
    }

    /** Reaching the summary marks it as read; the quiz is tracked separately. */
    fun visitSummary(topic: Topic): LearningProgress {
        // An empty summaryID means there is no summary, and lastTopicID stays unchanged too.
        if (topic.summaryID.isEmpty()) return this
        return copy(
            readUnits = readUnits + (topic.key to readUnits[topic.key].orEmpty() + topic.summaryID),
            lastTopicID = topic.id,
        )
    }

    /** Only a correct answer is stored; a wrong choice leaves the progress unchanged. */
    fun answer(topic: Topic, question: Question, answerID: String): LearningProgress {
        // Both checks throw IllegalArgumentException for a foreign question or an unknown answer
        // ID.
        require(question in topic.allQuestions)
        require(question.answers.any { it.id == answerID })
        if (answerID != question.correctID) return this
        return copy(correctQuestions = correctQuestions + "${topic.id}/${question.id}")
    }

}
