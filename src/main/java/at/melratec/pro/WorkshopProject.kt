/*
 * Pairs a document with a modification timestamp; id and favorite read through to the document.
 */
package at.melratec.pro

import at.melratec.rechenkern.WorkbenchDocument

data class WorkshopProject(
    val document: WorkbenchDocument,
    val modified: Long
) {
    val id: String get() = document.id

    val favorite: Boolean
        get() = document.extensions["emp.favorite"] == true
}
