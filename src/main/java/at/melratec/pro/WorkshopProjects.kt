/*
 * Keeps each workbench document as Projects/<id>/document-v2.json under the given root and offers
 * loading, listing, saving, creating and trashing of these folders. Every file operation is
 * synchronized on the instance, and load is reused by inventory, save and trash to check what is
 * on disk. Saving compares against the stored copy, then writes a temporary file and moves it into
 * place. The companion functions work on documents or lists in memory only, editing the title and
 * favorite flag or filtering by accent- and case-insensitive search terms.
 */
package at.melratec.pro

import at.melratec.rechenkern.WorkbenchDocument
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.Normalizer
import java.util.Locale
import java.util.UUID

class WorkshopProjects(private val root: File) {
    private fun directory(id: String): File {
        // Only the canonical lowercase UUID text is accepted: an uppercase UUID fails the
        // comparison, and names like ".." make fromString throw, so no path outside Projects can
        // be built.
        require(UUID.fromString(id).toString() == id)
        return File(root, "Projects/$id")
    }

    @Synchronized
    fun load(id: String): WorkbenchDocument {
        val document = WorkshopDocumentCodec.decode(File(directory(id), "document-v2.json").readBytes())
        // A document copied into another folder is rejected, because its stored id no longer
        // matches the folder name.
        require(document.id == id)
        return document
    }

    @Synchronized
    fun inventory(): WorkshopInventory {
        val diagnostics = mutableListOf<String>()
        val projects = File(root, "Projects").listFiles()
            .orEmpty()
            .filter(File::isDirectory)
            .mapNotNull { directory ->
                try {
                    // Folders whose name is not a UUID, or whose file is missing or unreadable,
                    // throw inside load and end up as one diagnostic each instead of aborting the
                    // listing.
                    WorkshopProject(load(directory.name), File(directory, "document-v2.json").lastModified())
                } catch (e: Exception) {
                    diagnostics += "Eine gespeicherte Schaltung konnte nicht gelesen werden. Ihre Datei bleibt erhalten."
                    null
                }
            }
            .sortedWith(compareByDescending<WorkshopProject> { it.modified }.thenBy { it.id })
        return WorkshopInventory(projects, diagnostics)
    }

    @Synchronized
    fun save(doc: WorkbenchDocument) {
        val encoded = WorkshopDocumentCodec.encode(doc)
        val directory = directory(doc.id)
        directory.mkdirs()
        val destination = File(directory, "document-v2.json")
        if (destination.exists()) {
            val persisted = load(doc.id)
            // Stored revision 5: an unequal document with revision 5 or lower is refused, revision
            // 6 is written, and an equal document causes no write at all.
            if (doc.revision <= persisted.revision && doc != persisted) {
                throw IllegalArgumentException("Eine neuere Fassung ist bereits gespeichert")
            }
            if (doc == persisted) return
        }
        // Write to a temporary file first, then move it over the stored document.
        val temporary = File(directory, "pending.json")
        temporary.outputStream().use { output ->
            output.write(encoded)
            // Forces the bytes to storage before the move, so the renamed file cannot be empty or
            // partly written.
            output.fd.sync()
        }
        try {
            Files.move(
                temporary.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (e: AtomicMoveNotSupportedException) {
            // The fallback still replaces the target, but without the atomic guarantee.
            Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    @Synchronized
    fun create(source: WorkbenchDocument = WorkbenchDocument()): WorkbenchDocument {
        // The copy gets a fresh random id and revision 1, so save finds no existing file and
        // writes it without comparison.
        val copy = source.deepCopy().apply {
            id = UUID.randomUUID().toString()
            revision = 1
        }
        save(copy)
        return copy
    }

    @Synchronized
    fun trash(id: String) {
        val directory = directory(id)
        // Loading first makes sure only a readable document with a matching id is moved away.
        load(id)
        val trashRoot = File(root, "Papierkorb").apply { mkdirs() }
        // The random suffix keeps several trashed folders for the same id apart.
        Files.move(directory.toPath(), File(trashRoot, "$id-${UUID.randomUUID()}").toPath())
    }

    companion object {
        fun rename(doc: WorkbenchDocument, input: String) {
            val name = input.trim()
            require(
                name.isNotEmpty() &&
                    name.codePointCount(0, name.length) <= 120 &&
                    name.none(Char::isISOControl)
            ) { "Name: 1 bis 120 Zeichen ohne Zeilenumbruch" }
            doc.title = name
        }

        fun favorite(doc: WorkbenchDocument, value: Boolean) {
            val existing = doc.extensions["emp.favorite"]
            // Any stored value that is not a Boolean makes the call fail and leaves the extensions
            // untouched.
            require(existing == null || existing is Boolean) {
                "Unbekannte Favoritenangabe bleibt unverändert"
            }
            doc.extensions = doc.extensions + ("emp.favorite" to value)
        }

        fun filter(
            projects: List<WorkshopProject>,
            query: String,
            favorites: Boolean
        ): List<WorkshopProject> {
            // Accent- and case-insensitive form used for matching.
            fun folded(value: String): String {
                val decomposed = Normalizer.normalize(value, Normalizer.Form.NFD)
                return decomposed
                    .replace("\\p{M}+".toRegex(), "")
                    .lowercase(Locale.GERMAN)
                    .replace("ß", "ss")
            }
            // An empty or blank query gives no terms, so all() is true and every project passes
            // the text check.
            val terms = folded(query).split("\\s+".toRegex()).filter(String::isNotEmpty)
            return projects.filter { project ->
                (!favorites || project.favorite) &&
                    terms.all { folded(project.document.title).contains(it) }
            }
        }
    }
}
