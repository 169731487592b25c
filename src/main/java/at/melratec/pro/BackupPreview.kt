package at.melratec.pro

import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** What a backup holds, counted against the current catalog before it is applied. */
class BackupPreview(
    val backup: LearningBackup,
    val topicCount: Int,
    val passedQuestionCount: Int,
    val xp: Int,
    val trainingCount: Int,
    val archivedRevisionCount: Int,
    val archivedTrainingQuestionCount: Int,
) {
    val createdLabel: String
        get() = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm").withZone(ZoneId.systemDefault()).format(backup.createdAt)
}
