/*
 * Limits the workbench to fixed allow-lists of model IDs and template IDs. Kinds are matched on
 * the text inside their model string, and plain model strings first go through a registry lookup.
 * Documents are flagged when any part is outside the list.
 */
package at.melratec.rechenkern

import java.util.Collections

object WorkshopScope {
    val modelIDs: Set<String> = Collections.unmodifiableSet(linkedSetOf(
        "voltage.dc", "voltage.sine",
        "reference",
        "switch.ideal", "switch.changeover", "button.no", "button.nc",
        "lamp.incandescent",
        "resistor.linear", "capacitor.ideal", "led.junction", "diode.junction",
        "relay.dc",
        "meter.voltage.ideal", "meter.current.ideal", "meter.scope.ideal",
    ))

    val templateIDs: Set<String> = Collections.unmodifiableSet(linkedSetOf(
        "single-switch",
        "two-way-switch",
        "resistor-series",
        "resistor-parallel",
        "voltage-divider",
        "lamp-mixed",
        "capacitor-charge",
        "led-resistor",
        "rectifier-bridge",
        "relay-self-hold",
    ))

    fun isVisible(kind: WBKind): Boolean {
        // Takes the text after the first "emp." and before the first '@', so "x.emp.relay.dc@1"
        // becomes "relay.dc". If either delimiter is missing, that step leaves the string whole.
        val body = kind.model.substringAfter("emp.").substringBefore('@')
        return body in modelIDs
    }

    /**
     * A model the registry cannot resolve counts as not visible.
     */
    fun isVisibleModel(model: String): Boolean =
        WorkbenchModelRegistry.kind(model)?.let(::isVisible) ?: false

    val models: List<WBKind>
        get() = WBKind.entries.filter(::isVisible)

    fun templates(catalog: WorkbenchTemplateCatalog): List<WBTemplate> =
        catalog.templates.filter { it.id in templateIDs }

    /**
     * A document with no parts never counts as containing hidden models.
     */
    fun containsHiddenModels(document: WorkbenchDocument): Boolean =
        document.parts.any { !isVisibleModel(it.model) }
}
