/*
 * Edits a workbench document in place: it adds parts with the next free label at a grid-snapped
 * position, moves or rotates a selection, deletes with cascade, routes and connects wires, and
 * toggles switch states. Moving rebuilds only the wire legs whose endpoints moved and reuses their
 * interior bends. Connecting asks route for a bend direction and rejects overlapping segments
 * before anything is stored. Failures raise WBError with short keys such as "noSelection",
 * "collision" or "invalidState".
 */
package at.melratec.pro

import at.melratec.rechenkern.WBEndpoint
import at.melratec.rechenkern.WBError
import at.melratec.rechenkern.WBKind
import at.melratec.rechenkern.WBPoint
import at.melratec.rechenkern.WBWire
import at.melratec.rechenkern.WorkbenchDocument
import at.melratec.rechenkern.WorkbenchGeometry
import at.melratec.rechenkern.WorkbenchModelRegistry
import at.melratec.rechenkern.WorkshopScope
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sign

/** Guarded editing operations on a workbench document. */
object WorkbenchEditing {
    /**
     * Snaps each coordinate on its own: (22, -8) becomes (15, -15), since 22/15 ≈ 1.47 rounds to 1
     * and -8/15 ≈ -0.53 rounds away from zero to -1.
     */
    fun snap(p: WBPoint): WBPoint = WBPoint(snap(p.x), snap(p.y))

    // Rounds to the nearest multiple of the 15-unit grid, half away from zero.
    private fun snap(value: Int): Int =
        (kotlin.math.sign(value.toDouble()) * floor(abs(value.toDouble()) / 15.0 + 0.5) * 15.0).toInt()

    /**
     * The loop picks the lowest unused number for the kind's prefix, so with labels prefix1 and
     * prefix3 present it stops at 2. An invisible kind fails require with
     * IllegalArgumentException. The method returns the new part's id, not its label.
     */
    fun add(doc: WorkbenchDocument, kind: WBKind, point: WBPoint): String {
        require(WorkshopScope.isVisible(kind))
        var number = 1
        while (doc.parts.any { it.label == "${kind.prefix}$number" }) number++
        val part = WorkbenchModelRegistry.make(kind, "${kind.prefix}$number", snap(point))
        doc.parts.add(part)
        return part.id
    }

    fun move(doc: WorkbenchDocument, ids: Set<String>, delta: WBPoint, turns: Int = 0) {
        // The pivot is the first selected part's position, or the first selected junction's
        // position when no part is selected.
        val origin = doc.parts.firstOrNull { it.id in ids }?.position
            ?: doc.junctions.firstOrNull { it.id in ids }?.position
            ?: throw WBError("noSelection")
        fun transform(point: WBPoint): WBPoint {
            var offset = point - origin
            // The double modulo maps negative turns into 0..3, so -1 becomes three quarter-turns.
            // One turn maps offset (10, 0) to (0, 10).
            repeat(((turns % 4) + 4) % 4) { offset = WBPoint(-offset.y, offset.x) }
            return origin + offset + delta
        }
        doc.parts.filter { it.id in ids }.forEach {
            it.position = transform(it.position)
            // Normalised the same way: quarterTurns 3 with turns 2 gives (3 + 2 + 4) % 4 = 1, and
            // 0 with turns -1 gives 3.
            it.quarterTurns = ((it.quarterTurns + turns % 4) + 4) % 4
        }
        doc.junctions.filter { it.id in ids }.forEach { it.position = transform(it.position) }
        fun selected(endpoint: WBEndpoint) = endpoint.part in ids || endpoint.junction in ids
        for (wire in doc.wires) {
            // A wire with both ends selected moves rigidly. A wire with one selected end keeps its
            // interior points and gets new orthogonal legs to them. A wire with neither end
            // selected is left unchanged.
            if (selected(wire.a) && selected(wire.b)) wire.points = wire.points.map(::transform)
            else if (selected(wire.a) || selected(wire.b)) {
                val start = doc.point(wire.a); val end = doc.point(wire.b)
                // The stored first and last points are dropped because doc.point supplies the
                // endpoints' new positions. drop(1) on the last leg avoids repeating
                // middle.last().
                val middle = wire.points.drop(1).dropLast(1)
                wire.points = if (middle.isEmpty()) WorkbenchGeometry.orthogonal(start, end)
                else WorkbenchGeometry.compact(WorkbenchGeometry.orthogonal(start, middle.first())
                    + middle.drop(1) + WorkbenchGeometry.orthogonal(middle.last(), end).drop(1))
            }
        }
    }

    fun delete(doc: WorkbenchDocument, ids: Set<String>) {
        doc.parts.removeAll { it.id in ids }
        doc.junctions.removeAll { it.id in ids }
        // Wires and net labels attached to a removed part or junction go too, so nothing is left
        // pointing at a deleted id.
        doc.wires.removeAll { it.id in ids || it.a.part in ids || it.a.junction in ids || it.b.part in ids || it.b.junction in ids }
        doc.netLabels.removeAll { it.id in ids || it.endpoint.part in ids || it.endpoint.junction in ids }
    }

    /** Chooses the orthogonal route whose first and last legs do not turn back into the attached parts. */
    fun route(doc: WorkbenchDocument, start: WBEndpoint, point: WBPoint, end: WBEndpoint? = null, flip: Boolean = false): List<WBPoint> {
        val origin = doc.point(start)
        fun outward(endpoint: WBEndpoint?): WBPoint {
            // Only part endpoints get a direction: the dominant axis of the vector from the part's
            // position to the pin, as a unit step.
            val part = endpoint?.part?.let(doc::part) ?: return WBPoint()
            val vector = doc.point(endpoint) - part.position
            return if (abs(vector.x) >= abs(vector.y)) WBPoint(vector.x.sign, 0) else WBPoint(0, vector.y.sign)
        }
        val startOutward = outward(start)
        val endOutward = outward(end)
        fun inward(direction: WBPoint, destination: WBPoint): Int =
            if (direction.x.sign * destination.x + direction.y.sign * destination.y < 0) 1 else 0
        fun score(horizontalFirst: Boolean): Int {
            val points = WorkbenchGeometry.orthogonal(origin, point, horizontalFirst)
            if (points.size < 2) return 0
            return inward(points[1] - origin, startOutward) +
                inward(points[points.lastIndex - 1] - point, endOutward)
        }
        val horizontalScore = score(true)
        val verticalScore = score(false)
        // Matches when the scores are equal. In that case the longer axis goes first, so dx 30 and
        // dy 15 choose horizontal; otherwise the lower score wins.
        val horizontalFirst = when (horizontalScore) {
            verticalScore -> abs(point.x - origin.x) >= abs(point.y - origin.y)
            else -> horizontalScore < verticalScore
        }
        return WorkbenchGeometry.orthogonal(origin, point, if (flip) !horizontalFirst else horizontalFirst)
    }

    fun connect(doc: WorkbenchDocument, a: WBEndpoint, b: WBEndpoint, flip: Boolean = false) {
        // Connecting an endpoint to itself returns without changing anything.
        if (a == b) return
        val points = route(doc, a, doc.point(b), b, flip)
        WorkbenchGeometry.validateRoute(points)
        // Every segment of the new route is checked against every segment of each existing wire,
        // and the first overlap throws before the wire is added.
        doc.wires.forEach { wire ->
            points.zipWithNext().forEach { first ->
                wire.points.zipWithNext().forEach { second ->
                    if (WorkbenchGeometry.overlap(first.first, first.second, second.first, second.second))
                        throw WBError("collision")
                }
            }
        }
        doc.wires.add(WBWire(a = a, b = b, points = points))
    }

    fun toggle(doc: WorkbenchDocument, id: String) {
        val part = doc.part(id) ?: throw WBError("noSelection")
        part.parameters = part.parameters + when (part.kind) {
            WBKind.pushButton, WBKind.stopButton -> "pressed" to !part.pressed
            // Position 1 becomes 2 and any other value becomes 1.
            WBKind.changeover -> "position" to if (part.switchPosition == 1) 2.0 else 1.0
            WBKind.switchDevice -> "closed" to !part.closed
            else -> throw WBError("invalidState")
        }
    }
}
