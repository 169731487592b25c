/*
 * Keeps learning-progress backups as files in one directory; ProgressFile writes them atomically,
 * and one decoder reads them back. A reset backup replaces the single previous one. Each import
 * backup is also kept under history with a random name.
 */
package at.melratec.pro

import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * App-private backup storage for learning progress.
 */
internal class LearningSafety(private val directory: File) {
    val beforeReset = File(directory, "learning-before-reset.json")
    private val history = File(directory, "learning-import-history")

    fun backupBeforeReset(backup: LearningBackup) {
        ProgressFile.writeAtomically(beforeReset, backup.encodedAndroid())
    }

    fun readBeforeReset(): LearningBackup = read(beforeReset)

    /**
     * Checks only the pointer file, which every preserved import overwrites.
     */
    val hasImportBackup: Boolean
        get() = beforeImport.isFile

    fun preserveBeforeImport(backup: LearningBackup) {
        // Accepted imports never delete older files. The stable restore pointer
        // returns to the newest, not the oldest, pre-import state.
        val encoded = backup.encodedAndroid()
        ProgressFile.writeAtomically(File(history, "${UUID.randomUUID()}.json"), encoded)
        ProgressFile.writeAtomically(beforeImport, encoded)
    }

    fun readBeforeImport(): LearningBackup = read(beforeImport)

    private fun read(file: File): LearningBackup =
        try {
            LearningBackup.decodeAndroid(file.readBytes())
        } catch (e: LearningBackupException) {
            // Decoder errors keep their own BackupError; only I/O failures, such as a missing
            // file, become UNREADABLE.
            throw e
        } catch (_: IOException) {
            throw LearningBackupException(BackupError.UNREADABLE)
        }

    val beforeImport = File(directory, "learning-before-import.json")
}
