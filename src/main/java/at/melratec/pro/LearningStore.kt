/*
 * Keeps the current LearningProgress in memory and routes every change through update, which
 * writes it to the ProgressFile before replacing state. A reset first stores a backup through
 * LearningSafety, then clears progress except a legacyPilot entry, then opens a ten-second window
 * in which undoReset restores the cleared fields from that backup. Imports are refused while that
 * window is open; otherwise the current state is preserved before the imported state replaces it.
 * The methods that change state or the deadline all lock on the store instance.
 */
package at.melratec.pro

import com.google.gson.JsonObject
import java.io.File
import java.time.Instant

/**
 * Owns the learning state and saves every change before it becomes visible; also handles
 * resets with a short undo window and backup imports.
 */
class LearningStore internal constructor(
    val catalog: Catalog,
    private val file: ProgressFile,
    private val safety: LearningSafety =
        LearningSafety(file.file.absoluteFile.parentFile ?: File(".")),
) {
    var state: LearningProgress = file.load()
        private set

    var resetUndoDeadline: Long? = null
        private set

    val importBackupAvailable: Boolean
        get() = safety.hasImportBackup

    /** Applies a single transition and makes it durable before it becomes visible. */
    @Synchronized
    fun update(change: (LearningProgress) -> LearningProgress) {
        val next = change(state)
        // An equal result skips both the write and the assignment.
        if (next == state) return
        // The save comes before the assignment, so a throw from save leaves the old state visible.
        file.save(next)
        state = next
    }

    /**
     * Null means no window is open. A reset at 1000 sets the deadline to 11000, so the window is
     * still open at 10999 and closed at 11000.
     */
    fun undoActive(now: Long): Boolean =
        resetUndoDeadline?.let { now < it } == true

    fun backup(now: Long): LearningBackup =
        LearningBackup(Instant.ofEpochMilli(now), catalog.version, state)

    /**
     * Returns null on success, or a message to show the user.
     */
    fun resetProgress(now: Long): String? {
        synchronized(this) {
            if (undoActive(now)) {
                return "Der Lernstand ist bereits zur\u00fcckgesetzt. Du kannst \u201eR\u00fcckg\u00e4ngig\u201c w\u00e4hlen oder die 10 Sekunden abwarten, bevor du erneut zur\u00fccksetzt."
            }
            try {
                // If this backup cannot be written, the reset stops before state changes, so an
                // open undo window always has a backup to read.
                safety.backupBeforeReset(backup(now))
            } catch (exception: Exception) {
                return exception.message ?: BackupError.UNREADABLE.message
            }

            update { current ->
                val legacyPilot = current.iphone?.let { objectOrNull(it, "legacyPilot") }
                current.copy(
                    readUnits = emptyMap(),
                    positions = emptyMap(),
                    correctQuestions = emptySet(),
                    lastTopicID = null,
                    completedExercises = emptySet(),
                    training = null,
                    iphone = legacyPilot?.let { JsonObject().apply { add("legacyPilot", it) } },
                )
            }
            // The deadline is set only after update has saved the cleared state.
            resetUndoDeadline = now + UNDO_MILLIS
            return null
        }
    }

    fun undoReset(now: Long): Boolean {
        synchronized(this) {
            if (!undoActive(now)) return false
            // Reads the backup written by backupBeforeReset. Only the fields cleared by the reset
            // are copied back; every other field keeps its current value.
            val backup = safety.readBeforeReset()
            update {
                it.copy(
                    readUnits = backup.state.readUnits,
                    positions = backup.state.positions,
                    correctQuestions = backup.state.correctQuestions,
                    lastTopicID = backup.state.lastTopicID,
                    completedExercises = backup.state.completedExercises,
                    training = backup.state.training,
                    iphone = backup.state.iphone,
                )
            }
            resetUndoDeadline = null
            return true
        }
    }

    @Synchronized
    fun importBackup(backup: LearningBackup, now: Long) {
        if (undoActive(now)) throw LearningBackupException(BackupError.UNDO_IN_PROGRESS)
        // Runs before anything is preserved or saved, so a throw here changes nothing.
        backup.preview(catalog)
        safety.preserveBeforeImport(backup(now))
        update { backup.state }
    }

    fun previousImport(): LearningBackup = safety.readBeforeImport()

    @Synchronized
    fun reloadAfterApplicationReset() {
        // Rereads from disk without saving and drops any pending undo.
        state = file.load()
        resetUndoDeadline = null
    }

    companion object {
        const val UNDO_MILLIS = 10_000L
    }
}
