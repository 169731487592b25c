/*
 * Models a circuit workbench document made of parts, junctions, wires and net labels, plus
 * metadata. point turns a wire or label endpoint into a coordinate, either a junction's position
 * or a part pin's port. validate checks limits, IDs, parts, wire routes and labels in that order,
 * and throws a WBError code at the first failure. deepCopy gives an editable copy whose lists and
 * coordinates are rebuilt.
 */
package at.melratec.rechenkern

import java.text.Normalizer
import java.util.UUID

data class WorkbenchDocument(
    var schemaVersion: Int = 2,
    var id: String = UUID.randomUUID().toString(),
    var revision: Long = 1,
    var title: String = "Neue Schaltung",
    var registryVersion: String = "SB04-MULTIPORT-1",
    var parts: MutableList<WBPart> = mutableListOf(),
    var junctions: MutableList<WBJunction> = mutableListOf(),
    var wires: MutableList<WBWire> = mutableListOf(),
    var netLabels: MutableList<WBNetLabel> = mutableListOf(),
    var origin: WBOrigin? = null,
    var extensions: Map<String, Any> = emptyMap()
) {
    fun part(id: String): WBPart? = parts.firstOrNull { it.id == id }

    fun point(e: WBEndpoint): WBPoint {
        if (e.junction != null)
            return junctions.firstOrNull { it.id == e.junction }?.position ?: throw WBError("invalidEndpoint")
        val p = part(e.part ?: "") ?: throw WBError("invalidEndpoint")
        // Pin IDs carry a one-character prefix followed by the pin index
        val i = e.pin?.drop(1)?.toIntOrNull()
        // The pin must be listed, and its parsed index must fall within pinIDs, e.g. "p3" needs at
        // least four pins.
        wbCheck(p.pinIDs.contains(e.pin) && i != null && p.pinIDs.indices.contains(i), "invalidEndpoint")
        return WorkbenchGeometry.port(p, i!!)
    }

    fun validate() {
        wbCheck(
            schemaVersion == 2 && runCatching { UUID.fromString(id).toString().equals(id, ignoreCase = true) }
                .getOrDefault(false) &&
                revision > 0 && parts.size <= 512 && wires.size <= 4096 && junctions.size <= 4096 && wires.sumOf { it.points.size } <= 65536,
            "documentLimit"
        )
        val allIds = parts.map(WBPart::id) + junctions.map(WBJunction::id) + wires.map(WBWire::id) + netLabels.map(
            WBNetLabel::id
        )
        // IDs must be unique across all four collections together, not just within each one, and
        // each must be 1 to 256 UTF-8 bytes long.
        wbCheck(allIds.all { it.isNotEmpty() && it.toByteArray(Charsets.UTF_8).size <= 256 } && allIds.toSet().size == allIds.size, "duplicateID")
        parts.forEach {
            wbCheck(it.quarterTurns in 0..3 && it.pinIDs.isNotEmpty() && it.pinIDs.toSet().size == it.pinIDs.size, "invalidEndpoint")
            WorkbenchGeometry.validate(it.position)
            if (it.kind != null) WorkbenchModelRegistry.validate(it)
        }
        junctions.forEach { WorkbenchGeometry.validate(it.position) }
        val pairs = mutableSetOf<String>()
        wires.forEach {
            // A route must start and end exactly on its resolved endpoint positions, so moving a
            // part invalidates the wires attached to it.
            wbCheck(
                it.a != it.b && it.points.size >= 2 && it.points.first() == point(it.a) && it.points.last() == point(it.b),
                "invalidEndpoint"
            )
            // Sorting the two endpoint keys makes a→b and b→a give the same entry, so a reversed
            // duplicate wire is also rejected.
            wbCheck(pairs.add(listOf(it.a.key, it.b.key).sorted().joinToString("|")), "duplicateConnection")
            WorkbenchGeometry.validateRoute(it.points)
        }
        netLabels.forEach {
            // Called only so an unresolvable endpoint throws.
            point(it.endpoint)
            wbCheck(
                it.name == normalizedLabel(it.name) && it.name.isNotEmpty() && it.name.none(Char::isISOControl),
                "invalidLabel"
            )
        }
    }

    fun deepCopy(): WorkbenchDocument = copy(
        parts = parts.map(WBPart::deepCopy).toMutableList(),
        junctions = junctions.map { it.copy(position = it.position.copy()) }.toMutableList(),
        wires = wires.map { it.copy(points = it.points.map { p -> p.copy() }) }.toMutableList(),
        netLabels = netLabels.map { it.copy() }.toMutableList(),
        origin = origin?.copy(),
        extensions = extensions.toMap()
    )

    companion object {
        fun normalizedLabel(s: String): String = Normalizer.normalize(s.trim(), Normalizer.Form.NFC)
    }
}
