/*
 * Holds a private deep copy of the document with bounded undo and redo history. Each edit or
 * restore builds a fresh copy, gives it the next revision, validates it and persists it before
 * touching history. A throwing validate or persist therefore leaves document and both stacks as
 * they were.
 */
package at.melratec.pro

import at.melratec.rechenkern.WorkbenchDocument

class EditorDocument(
    initial: WorkbenchDocument,
    private val persist: (WorkbenchDocument) -> Unit
) {
    var document = initial.deepCopy()
        private set

    private val undo = ArrayDeque<WorkbenchDocument>()
    private val redo = ArrayDeque<WorkbenchDocument>()

    val canUndo: Boolean get() = undo.isNotEmpty()
    val canRedo: Boolean get() = redo.isNotEmpty()

    fun edit(change: (WorkbenchDocument) -> Unit): Boolean {
        val candidate = document.deepCopy()
        change(candidate)
        // The candidate still carries the old revision here, so an edit that changes nothing
        // returns false without a new revision or a save.
        if (candidate == document) return false

        require(document.revision < Long.MAX_VALUE)
        candidate.revision = document.revision + 1
        candidate.validate()
        persist(candidate)

        undo.addLast(document)
        // Keep at most 40 undo steps.
        if (undo.size > 40) undo.removeFirst()
        redo.clear()
        document = candidate
        return true
    }

    fun undo(): Boolean = restore(undo, redo)

    fun redo(): Boolean = restore(redo, undo)

    private fun restore(
        from: ArrayDeque<WorkbenchDocument>,
        to: ArrayDeque<WorkbenchDocument>
    ): Boolean {
        val source = from.lastOrNull() ?: return false
        require(document.revision < Long.MAX_VALUE)
        val candidate = source.deepCopy().also {
            // A restored snapshot gets a new revision, not its old one: at revision 5, an edit
            // gives 6, and undo then gives the content of 5 as revision 7.
            it.revision = document.revision + 1
            it.validate()
        }
        persist(candidate)

        from.removeLast()
        to.addLast(document)
        document = candidate
        return true
    }
}
