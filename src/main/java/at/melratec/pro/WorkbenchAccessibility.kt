/*
 * Turns a workbench document into German, screen-reader-friendly text, and can also copy a part
 * within the document. `parts` builds one `PartRow` per part, using `switchAction` and `pinName`.
 * `wires` builds one `WireRow` per wire, naming both ends through `endpointName`. `duplicate` is
 * the only method that changes the document: it appends a copy of a part with a fresh id and the
 * next free label.
 */
package at.melratec.pro

import at.melratec.rechenkern.WBEndpoint
import at.melratec.rechenkern.WBError
import at.melratec.rechenkern.WBKind
import at.melratec.rechenkern.WBLampReading
import at.melratec.rechenkern.WBNumberFormat
import at.melratec.rechenkern.WBPart
import at.melratec.rechenkern.WBPoint
import at.melratec.rechenkern.WorkbenchDocument
import java.util.UUID

object WorkbenchAccessibility {
    const val OVERLOAD_NOTE = "Nennleistung überschritten – Überhitzung und Durchbrennen werden nicht simuliert."

    data class PartRow(
        val id: String,
        val label: String,
        val title: String,
        val switchAction: String?,
        val switchDescription: String?,
        val switchState: String?,
        val editable: Boolean,
        val lamp: Boolean,
        val pins: List<Pair<String, String>>
    )

    data class WireRow(val id: String, val title: String, val detail: String)

    /**
     * The title falls back to "Unbekannt" when the kind is null. State and description are filled
     * only for push and stop buttons, and the description offers the opposite of the current
     * state: a pressed button reads "loslassen".
     */
    fun parts(doc: WorkbenchDocument): List<PartRow> = doc.parts.map { part ->
        val isButton = part.kind == WBKind.pushButton || part.kind == WBKind.stopButton
        PartRow(
            id = part.id,
            label = part.label,
            title = "${part.label} · ${part.kind?.title ?: "Unbekannt"}",
            switchAction = switchAction(part),
            switchState = if (isButton) if (part.pressed) "gedrückt" else "losgelassen" else null,
            switchDescription = if (isButton) "${part.label}${if (part.pressed) " loslassen" else " drücken"}" else null,
            editable = WorkshopParameterFields.fields(part.kind).isNotEmpty() || part.kind == WBKind.relay,
            lamp = part.kind == WBKind.lamp,
            pins = part.pinIDs.map { pin -> pin to pinName(part, pin) }
        )
    }

    /**
     * Names the action a tap would perform next; parts that cannot be switched get null.
     */
    fun switchAction(p: WBPart): String? = when (p.kind) {
        WBKind.pushButton, WBKind.stopButton -> if (p.pressed) "Loslassen" else "Drücken"
        WBKind.changeover -> "C–${p.switchPosition} · Umschalten"
        WBKind.switchDevice -> if (p.closed) "Öffnen" else "Schließen"
        else -> null
    }

    fun wires(doc: WorkbenchDocument): List<WireRow> = doc.wires.map { wire ->
        WireRow(
            id = wire.id,
            title = "${endpointName(doc, wire.a)} → ${endpointName(doc, wire.b)}",
            detail = "${wire.points.size} Wegpunkte" + if (wire.legacyBundle != null) " · übernommener gemeinsamer Weg" else ""
        )
    }

    /**
     * A junction endpoint is always "Knoten"; any other endpoint must carry a part id, while an
     * unknown id yields "Fehlendes Bauteil".
     */
    private fun endpointName(doc: WorkbenchDocument, e: WBEndpoint): String {
        if (e.junction != null) return "Knoten"
        return "${doc.part(e.part!!)?.label ?: "Fehlendes Bauteil"} ${e.pin}"
    }

    /**
     * Unlike `endpointName`, this also calls an endpoint "Knoten" when its part is absent or
     * unknown, and it reads a missing pin as an empty string.
     */
    fun connectionName(doc: WorkbenchDocument, e: WBEndpoint): String {
        val part = e.part?.let(doc::part) ?: return "Knoten"
        return "${part.label} · ${pinName(part, e.pin ?: "")}"
    }

    fun wireStatus(doc: WorkbenchDocument, start: WBEndpoint?): String = start?.let {
        "Start: ${connectionName(doc, it)}. Ziel wählen."
    } ?: "Startanschluss wählen."

    fun pinName(p: WBPart, pin: String): String {
        // The index comes from the pin name without its first character, so "p3" gives 3; for a
        // relay, 3 gives "12 · Ruhekontakt 1", and an out-of-range index falls back to the raw
        // pin.
        val index = pin.drop(1).toIntOrNull()
        return when {
            p.kind == WBKind.relay && index != null -> listOf(
                "A1 · Spule", "A2 · Spule",
                "11 · gemeinsamer Kontakt 1", "12 · Ruhekontakt 1", "14 · Arbeitskontakt 1",
                "21 · gemeinsamer Kontakt 2", "22 · Ruhekontakt 2", "24 · Arbeitskontakt 2"
            ).getOrElse(index) { pin }
            // Any changeover pin other than p0 or p1 is named contact 2.
            p.kind == WBKind.changeover -> when (pin) { "p0" -> "C · gemeinsamer Anschluss"; "p1" -> "1 · Kontakt"; else -> "2 · Kontakt" }
            // Pins are numbered from one here, so "p2" becomes "3 · Ausgangsseite".
            p.kind == WBKind.crossover && index != null -> "${index + 1} · ${if (index < 2) "Eingangsseite" else "Ausgangsseite"}"
            p.kind?.isJunction == true -> if (pin == "p0") "A · Anode" else "K · Kathode"
            p.kind == WBKind.reference -> "Masse · Bezug 0 V"
            // Only generic two-pin parts reach these branches, because the earlier kinds are
            // matched first.
            pin == "p0" -> if (p.kind == WBKind.ammeter) "A" else "+ / Anschluss 1"
            else -> "COM / Anschluss 2"
        }
    }

    fun lampText(reading: WBLampReading?): String = reading?.let { WBNumberFormat.value(it.power, "W") } ?: "Noch kein Messwert"

    /**
     * Throws `WBError` when the id is unknown or the part has no kind. With prefix1 and prefix2
     * taken, the loop settles on 3; with prefix1 and prefix3 taken, it reuses 2. The copy is
     * shifted by 60 on both axes, and its new id is returned.
     */
    fun duplicate(doc: WorkbenchDocument, id: String): String {
        val original = doc.part(id) ?: throw WBError("noSelection")
        val kind = original.kind ?: throw WBError("invalidState")
        // First label number of this kind that is not taken yet
        var number = 1
        while (doc.parts.any { it.label == "${kind.prefix}$number" }) number += 1
        val copy = original.deepCopy().also {
            it.id = UUID.randomUUID().toString()
            it.label = "${kind.prefix}$number"
            it.position = it.position.plus(WBPoint(60, 60))
        }
        doc.parts.add(copy)
        return copy.id
    }
}
