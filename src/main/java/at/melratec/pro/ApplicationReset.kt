/*
 * Archives the current app data before a fresh start. It creates a uniquely named archive folder,
 * saves the given preferences there as sorted JSON, moves each entry of the active folder into it,
 * then runs writeFresh. If any step fails, the moved entries are put back and the exception is
 * rethrown. The archive folder is not removed on failure.
 */
package at.melratec.pro

import com.google.gson.GsonBuilder
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

/** Moves every active entry into a new archive, writes a fresh start and returns the archive; on failure the entries are moved back. */
object ApplicationReset {
    @Throws(IOException::class)
    fun perform(
        dataRoot: File,
        active: File,
        preferences: Map<String, Any?>,
        now: Instant,
        writeFresh: () -> Unit
    ): File {
        val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault()).format(now)
        val archiveRoot = File(dataRoot, "reset-archive")
        // The eight random characters keep two resets made within the same second in separate
        // folders.
        val archive = File(archiveRoot, "$stamp-${UUID.randomUUID().toString().take(8)}")
        if (!archive.mkdirs()) throw IOException("Archiv nicht angelegt")
        ProgressFile.writeAtomically(File(archive, "preferences.json"), GsonBuilder().serializeNulls().create().toJson(preferences.toSortedMap()).toByteArray())

        val activeArchive = File(archive, "AppData")
        activeArchive.mkdirs()
        val moved = mutableListOf<Pair<File, File>>()
        for (entry in (active.listFiles() ?: emptyArray()).sortedBy { it.name }) {
            val target = File(activeArchive, entry.name)
            // Entries move in name order. A failed rename undoes only the moves made before it.
            if (!entry.renameTo(target)) {
                rollback(moved)
                throw IOException("App-Daten nicht verschoben: ${entry.name}")
            }
            moved += entry to target
        }
        try {
            writeFresh()
        } catch (exception: Exception) {
            val failed = File(archive, "FailedFreshStart")
            failed.mkdirs()
            // Whatever writeFresh already created is moved aside first, so the restored entries do
            // not collide with partial new files.
            for (entry in active.listFiles() ?: emptyArray()) entry.renameTo(File(failed, entry.name))
            rollback(moved)
            throw exception
        }
        return archive
    }

    private fun rollback(moved: List<Pair<File, File>>) {
        for ((source, target) in moved.asReversed()) target.renameTo(source)
    }
}
