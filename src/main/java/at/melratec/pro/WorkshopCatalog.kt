/*
 * Decodes a template catalog from bytes and refuses construction unless the scoped template ids
 * equal WorkshopScope.templateIDs exactly and no template instantiates with hidden models. Each
 * open call builds a session from a fresh instantiation.
 */
package at.melratec.pro

import at.melratec.rechenkern.WBTemplate
import at.melratec.rechenkern.WorkbenchTemplateCatalog
import at.melratec.rechenkern.WorkshopScope

/** Workshop templates decoded from a catalog and checked against the workshop scope. */
class WorkshopCatalog(bytes: ByteArray) {
    private val source: WorkbenchTemplateCatalog

    val templates: List<WBTemplate>

    init {
        source = WorkbenchTemplateCatalog.decode(bytes)
        templates = WorkshopScope.templates(source)
        // Compared as sets, so order and repeated ids don't count; a missing or extra id throws.
        require(templates.map { it.id }.toSet() == WorkshopScope.templateIDs)
        templates.forEach { template ->
            val document = template.instantiate()
            require(!WorkshopScope.containsHiddenModels(document))
        }
    }

    fun template(id: String): WBTemplate =
        templates.firstOrNull { it.id == id } ?: throw IllegalArgumentException("Schaltung nicht verfügbar")

    fun open(id: String): WorkshopSession = WorkshopSession(template(id).instantiate())
}
