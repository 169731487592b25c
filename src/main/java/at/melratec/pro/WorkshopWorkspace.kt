/*
 * Runs all project work (loading, editing, undo and redo, creating, trashing and listing) on one
 * daemon worker thread, and hands each outcome back on the Android main thread as a Result. Open
 * editors are cached per project id in a map that only the worker touches, so each id keeps one
 * editor and its undo history until the project is trashed. Every returned State holds a deep copy
 * of the document, so the UI never holds the object the worker goes on changing.
 */
package at.melratec.pro

import android.os.Handler
import android.os.Looper
import at.melratec.rechenkern.WorkbenchDocument
import java.util.concurrent.Executors

/**
 * Runs document work on a single background thread and posts the results
 * to the main thread. Keeps one editor with undo history per opened project.
 */
class WorkshopWorkspace(val projects: WorkshopProjects) {
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "Werkstatt-Speichern").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())
    private val sessions = mutableMapOf<String, EditorDocument>()

    /**
     * The first call for an id loads the project and hands the editor projects::save; later calls
     * for the same id reuse the cached editor and its history.
     */
    private fun editor(id: String) = sessions.getOrPut(id) {
        EditorDocument(projects.load(id), projects::save)
    }

    private fun state(editor: EditorDocument) = State(
        editor.document.deepCopy(),
        editor.canUndo,
        editor.canRedo,
    )

    fun <T> submit(operation: () -> T, reply: (Result<T>) -> Unit) {
        worker.execute {
            // runCatching turns an exception from the operation into a failed Result, so the
            // worker thread keeps running and the reply still arrives.
            val result = runCatching(operation)
            main.post { reply(result) }
        }
    }

    fun open(id: String, reply: (Result<State>) -> Unit) =
        submit({ state(editor(id)) }, reply)

    fun edit(
        id: String,
        change: (WorkbenchDocument) -> Unit,
        reply: (Result<State>) -> Unit,
    ) = submit({
        val editor = editor(id)
        editor.edit(change)
        state(editor)
    }, reply)

    fun history(id: String, redo: Boolean, reply: (Result<State>) -> Unit) =
        submit({
            val editor = editor(id)
            if (redo) editor.redo() else editor.undo()
            state(editor)
        }, reply)

    fun create(
        source: WorkbenchDocument = WorkbenchDocument(title = "Neue Schaltung"),
        reply: (Result<String>) -> Unit,
    ) = submit({ projects.create(source).id }, reply)

    fun trash(id: String, reply: (Result<Unit>) -> Unit) =
        submit({
            projects.trash(id)
            sessions.remove(id)
        }, reply)

    fun inventory(reply: (Result<WorkshopInventory>) -> Unit) =
        submit(projects::inventory, reply)

    data class State(
        val document: WorkbenchDocument,
        val canUndo: Boolean,
        val canRedo: Boolean,
    )
}
