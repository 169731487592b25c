/*
 * Converts a legacy workshop circuit in JSON into a WorkbenchDocument. migrate first checks parts
 * and wires strictly and rejects any unknown key, bad value or duplicate through invalid(). It
 * then places each part from its slot on a fixed two-column grid and groups wired ports into nets.
 * Each wire is routed in input order by a grid A* search that avoids part bodies, labels, other
 * nets' earlier routes and foreign pins. Last, it builds the new parts and wires, tags each wire
 * with its net and validates the result.
 */
package at.melratec.pro

import at.melratec.rechenkern.WBEndpoint
import at.melratec.rechenkern.WBKind
import at.melratec.rechenkern.WBOrigin
import at.melratec.rechenkern.WBPoint
import at.melratec.rechenkern.WBWire
import at.melratec.rechenkern.WorkbenchDocument
import at.melratec.rechenkern.WorkbenchGeometry
import at.melratec.rechenkern.WorkbenchModelRegistry
import com.google.gson.JsonObject
import kotlin.math.abs

internal object WorkshopLegacyImport {
    /**
     * Legacy part after parsing; slot alone fixes its position through center.
     */
    private data class Part(
        val id: String,
        val kind: String,
        val number: Int,
        val slot: Int,
        val vertical: Boolean,
        val value: Double,
    )

    private data class Port(val part: String, val index: Int)
    private data class Wire(val id: String, val a: Port, val b: Port)
    /**
     * Search state includes the arrival direction, so reaching the same point from two directions
     * gives two states and the turn penalty stays exact.
     */
    private data class Key(val point: WBPoint, val direction: Int)
    /**
     * priority is cost plus the Manhattan distance still left to the goal.
     */
    private data class Candidate(val key: Key, val cost: Int, val priority: Int)
    /**
     * net is an index into nets and keeps routes of one net apart from the others.
     */
    private data class Route(val wire: Wire, val points: List<WBPoint>, val net: Int)

    fun migrate(root: JsonObject, hash: String): WorkbenchDocument {
        WorkshopTransfer.keys(root, "schemaVersion,parts,wires")
        val parts = WorkshopTransfer.array(root["parts"], 6).mapIndexed { i, entry ->
            val o = WorkshopTransfer.obj(entry)
            WorkshopTransfer.keys(o, "id,kind,number,slot,vertical,value", "parts[$i].")
            // The value must be a JSON number, so a string or boolean is rejected even for a
            // toggle.
            val value = o["value"]
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                ?.asDouble ?: invalid()
            val part = Part(
                WorkshopTransfer.string(o["id"]),
                WorkshopTransfer.string(o["kind"]),
                WorkshopTransfer.integer(o["number"]).toInt(),
                WorkshopTransfer.integer(o["slot"]).toInt(),
                WorkshopTransfer.flag(o["vertical"]),
                value,
            )
            // Unknown kinds fail through the else branch, and a toggle must be exactly 0 or 1; a
            // capacitor of 22 passes because it lies in 0.1..10000.
            if (!validID(part.id) || part.number !in 1..9999 || part.slot !in 0..5 ||
                !part.value.isFinite() ||
                when (part.kind) {
                    "resistor" -> part.value !in 0.1..1_000_000.0
                    "capacitor" -> part.value !in 0.1..10_000.0
                    "source" -> part.value !in 0.1..48.0
                    "toggle" -> part.value != 0.0 && part.value != 1.0
                    else -> true
                }
            ) invalid()
            part
        }
        /**
         * Slots are unique and lie in 0..5, so at most six parts can pass; ids and kind-number
         * pairs must be unique too.
         */
        if (
            parts.map { it.id }.toSet().size != parts.size ||
            parts.map { it.slot }.toSet().size != parts.size ||
            parts.map { it.kind to it.number }.toSet().size != parts.size
        ) invalid()

        /**
         * Declared after parts so each port can be checked against a parsed part; only pin indices
         * 0 and 1 exist.
         */
        fun port(o: JsonObject, prefix: String): Port {
            WorkshopTransfer.keys(o, "partID,index", prefix)
            val result = Port(
                WorkshopTransfer.string(o["partID"]),
                WorkshopTransfer.integer(o["index"]).toInt(),
            )
            if (result.index !in 0..1 || parts.none { it.id == result.part }) invalid()
            return result
        }
        val wires = WorkshopTransfer.array(root["wires"], 24).mapIndexed { i, entry ->
            val o = WorkshopTransfer.obj(entry)
            WorkshopTransfer.keys(o, "id,a,b", "wires[$i].")
            Wire(
                WorkshopTransfer.string(o["id"]),
                port(WorkshopTransfer.obj(o["a"]), "wires[$i].a."),
                port(WorkshopTransfer.obj(o["b"]), "wires[$i].b."),
            ).also { if (!validID(it.id) || it.a.part == it.b.part) invalid() }
        }
        /**
         * setOf ignores order, so a wire a-b and a wire b-a are duplicates.
         */
        if (
            wires.map { it.id }.toSet().size != wires.size ||
            wires.map { setOf(it.a, it.b) }.toSet().size != wires.size
        ) invalid()

        /**
         * Pins sit 30 units either side of the centre, along y for vertical parts; slot 3
         * vertical, index 0 gives (240, 190).
         */
        fun point(port: Port): WBPoint {
            val part = parts.single { it.id == port.part }
            val center = center(part)
            val offset = if (port.index == 0) -30 else 30
            return if (part.vertical) {
                WBPoint(center.x, center.y + offset)
            } else {
                WBPoint(center.x + offset, center.y)
            }
        }
        // A point is blocked by a part's body or by the label area below it.
        fun obstacle(point: WBPoint): Boolean = parts.any { part ->
            val c = center(part)
            // Ranges are half-open; the 48-unit body ends 24 from the centre, so pins at 30 stay
            // free.
            val body = point.x in (c.x - 24)..<(c.x + 24) &&
                point.y in (c.y - 24)..<(c.y + 24)
            val label = point.x in (c.x - 65)..<(c.x + 65) &&
                point.y in (c.y + 45)..<(c.y + 81)
            body || label
        }
        // A* search on a 10-unit grid; every change of direction costs extra.
        fun path(start: WBPoint, end: WBPoint, forbidden: Set<WBPoint>): List<WBPoint> {
            fun distance(a: WBPoint, b: WBPoint) = abs(a.x - b.x) + abs(a.y - b.y)
            val open = mutableListOf(Candidate(Key(start, -1), 0, distance(end, start)))
            val cost = mutableMapOf(Key(start, -1) to 0)
            val parent = mutableMapOf<Key, Key>()
            val steps = listOf(
                WBPoint(10, 0), WBPoint(0, 10),
                WBPoint(-10, 0), WBPoint(0, -10),
            )
            while (open.isNotEmpty()) {
                // minBy returns the first lowest entry, so ties go to the earliest inserted and
                // the route is the same on every run.
                val item = open.removeAt(open.indices.minBy { open[it].priority })
                // An entry whose state was later reached more cheaply is stale and skipped, not
                // removed when the cost improves.
                if (item.cost != cost[item.key]) continue
                // The goal counts as reached from any direction.
                if (item.key.point == end) {
                    val result = mutableListOf(item.key)
                    var walk = item.key
                    while (walk in parent) {
                        walk = parent.getValue(walk)
                        result += walk
                    }
                    // Parents lead back to the start, so the list is reversed to run from start to
                    // end.
                    return result.map(Key::point).reversed()
                }
                steps.forEachIndexed { direction, step ->
                    val next = item.key.point + step
                    // Centres and pin offsets are multiples of 10, so every point stays on the
                    // grid; x is kept in 10..310 and y in 10..460.
                    if (next.x !in 10..<311 || next.y !in 10..<461 ||
                        next in forbidden || obstacle(next)
                    ) return@forEachIndexed
                    val key = Key(next, direction)
                    // The first step from the start has no direction yet, so it is never a turn;
                    // right then up costs 10 and then 25.
                    val turn = item.key.direction != -1 && item.key.direction != direction
                    val nextCost = item.cost + 10 + if (turn) 5 else 0
                    if (nextCost < (cost[key] ?: Int.MAX_VALUE)) {
                        cost[key] = nextCost
                        parent[key] = item.key
                        open += Candidate(key, nextCost, nextCost + distance(end, next))
                    }
                }
            }
            // The open list is empty, so no state reaches the end under the current obstacles.
            throw WorkshopTransferError(
                "invalidDocument",
                "Hier l\u00e4sst sich die Leitung nicht eindeutig f\u00fchren. Versetze ein Bauteil oder w\u00e4hle andere Anschl\u00fcsse. Dein bisheriger Entwurf bleibt erhalten.",
            )
        }
        // Group ports connected through wires into nets.
        val nets = mutableListOf<MutableSet<Port>>()
        /**
         * Each wire merges every net it touches; removing indices in reverse keeps the lower
         * indices valid.
         */
        wires.forEach { wire ->
            val touched = mutableSetOf(wire.a, wire.b)
            val merged = nets.indices.filter { index -> nets[index].any(touched::contains) }
            merged.reversed().forEach { touched += nets.removeAt(it) }
            nets += touched
        }
        val allPorts = parts.flatMap { listOf(Port(it.id, 0), Port(it.id, 1)) }
        val routes = mutableListOf<Route>()
        /**
         * Wires are routed in input order, so each later route must avoid the routes already laid
         * for other nets, while routes of the same net may overlap.
         */
        wires.forEach { wire ->
            val net = nets.indexOfFirst { wire.a in it }
            val obstacles = routes
                .filterNot { it.net == net }
                .flatMap { it.points }
                .toMutableSet()
            // Pins of other nets are blocked, while the end pins of this wire stay free because
            // they belong to its own net.
            obstacles += allPorts
                .filterNot { it in nets[net] }
                .map(::point)
            routes += Route(wire, path(point(wire.a), point(wire.b), obstacles), net)
        }

        return WorkbenchDocument(title = "\u00dcbernommene Schaltung").also { document ->
            document.origin = WBOrigin(sourceHash = hash, migration = "1-to-2")
            document.extensions = mapOf(
                "capacitorInitialVoltageOrigin" to
                    "Schema1 had no simulation state; explicit new default is 0 V.",
            )
            parts.forEach { legacy ->
                val kind = when (legacy.kind) {
                    "resistor" -> WBKind.resistor
                    "capacitor" -> WBKind.capacitor
                    "source" -> WBKind.voltage
                    else -> WBKind.switchDevice
                }
                // The name joins the kind prefix and the legacy number; the kind-number check
                // above keeps these pairs distinct.
                val part = WorkbenchModelRegistry.make(
                    kind,
                    "${kind.prefix}${legacy.number}",
                    center(legacy),
                )
                part.id = legacy.id
                part.model = part.model.replace("@2", "@1")
                part.quarterTurns = if (legacy.vertical) 0 else 3
                part.parameters = part.parameters + when (kind) {
                    WBKind.resistor -> "resistance" to legacy.value
                    // The legacy value is scaled by 1e-6, so 22 becomes 0.000022.
                    WBKind.capacitor -> "capacitance" to legacy.value * 0.000001
                    WBKind.voltage -> "voltage" to legacy.value
                    else -> "closed" to (legacy.value != 0.0)
                }
                document.parts.add(part)
            }
            // Pin names p0 and p1 come from the port index, and legacyBundle gives wires of one
            // net the same tag.
            routes.forEach { route ->
                document.wires.add(
                    WBWire(
                        id = route.wire.id,
                        a = WBEndpoint.pin(route.wire.a.part, "p${route.wire.a.index}"),
                        b = WBEndpoint.pin(route.wire.b.part, "p${route.wire.b.index}"),
                        points = WorkbenchGeometry.compact(route.points),
                        legacyBundle = "legacy-net-${route.net}",
                    ),
                )
            }
            document.validate()
        }
    }

    /**
     * Returning Nothing lets the call stand in expressions such as the ?: after the value parse.
     */
    private fun invalid(): Nothing = throw WorkshopTransferError(
        "invalidDocument",
        "Der Schaltungsentwurf konnte nicht sicher gelesen werden. " +
            "Die gespeicherte Datei bleibt erhalten.",
    )

    private fun validID(id: String) = Regex("[A-Za-z0-9_-]{1,80}").matches(id)

    /**
     * Even slots go in the left column and odd slots in the right, 150 apart; slot 3 is (240, 220)
     * and slot 4 is (80, 370).
     */
    private fun center(part: Part) = WBPoint(if (part.slot % 2 == 0) 80 else 240, 70 + (part.slot / 2) * 150)
}
