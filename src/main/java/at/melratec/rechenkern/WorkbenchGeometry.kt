/*
 * Integer-grid geometry for the workbench. It places part pins from local offsets with mirroring
 * and quarter turns, builds orthogonal routes and removes redundant points, and tests collinear
 * segments for overlap. It also rejects routes with fewer than two points, repeated points,
 * diagonal steps or coordinates beyond ±1,000,000.
 */
package at.melratec.rechenkern

object WorkbenchGeometry {
    fun validate(p: WBPoint) =
        wbCheck(p.x in -1_000_000..1_000_000 && p.y in -1_000_000..1_000_000, "documentLimit")

    fun port(p: WBPart, index: Int): WBPoint {
        if (p.kind == WBKind.reference) return p.position
        val kind = p.kind
        // The copy keeps the mirroring below from altering the registry's stored point. A null
        // kind or a missing pin falls back to (0,-30) for pin 0 and (0,30) otherwise.
        var point = kind?.let { WorkbenchModelRegistry.records.getValue(it).localPins[index]?.copy() }
            ?: WBPoint(0, if (index == 0) -30 else 30)
        if (p.mirrored) point.x = -point.x
        // Each turn maps (x,y) to (-y,x), so (0,-30) becomes (30,0).
        repeat(p.quarterTurns) { point = WBPoint(-point.y, point.x) }
        return p.position.plus(point)
    }

    fun compact(points: List<WBPoint>): List<WBPoint> {
        val result = mutableListOf<WBPoint>()
        points.forEach { point ->
            if (result.lastOrNull() == point) return@forEach
            if (result.count() >= 2) {
                val a = result[result.count() - 2]; val b = result.last(); val c = point
                // The middle point is dropped when it lies on a straight run without reversal;
                // Long products avoid Int overflow. For example, (0,0),(0,5),(0,9) loses (0,5),
                // while (0,0),(0,5),(0,2) keeps it.
                if ((a.x == b.x && b.x == c.x && ((b.y - a.y).toLong() * (c.y - b.y)) >= 0) ||
                    (a.y == b.y && b.y == c.y && ((b.x - a.x).toLong() * (c.x - b.x)) >= 0)
                ) result.removeAt(result.lastIndex)
            }
            result += point
        }
        return result
    }

    fun orthogonal(a: WBPoint, b: WBPoint, horizontalFirst: Boolean = true): List<WBPoint> = compact(
        listOf(a, if (horizontalFirst) WBPoint(b.x, a.y) else WBPoint(a.x, b.y), b)
    )

    fun overlap(a: WBPoint, b: WBPoint, c: WBPoint, d: WBPoint): Boolean {
        if (a.x == b.x && c.x == d.x && a.x == c.x) {
            // The test is strict, so segments that only touch end to end, such as 0..5 and 5..9,
            // do not overlap.
            return maxOf(minOf(a.y, b.y), minOf(c.y, d.y)) < minOf(maxOf(a.y, b.y), maxOf(c.y, d.y))
        }
        if (a.y == b.y && c.y == d.y && a.y == c.y) {
            return maxOf(minOf(a.x, b.x), minOf(c.x, d.x)) < minOf(maxOf(a.x, b.x), maxOf(c.x, d.x))
        }
        return false
    }

    fun validateRoute(points: List<WBPoint>) {
        wbCheck(points.count() >= 2, "invalidRoute")
        points.forEach(::validate)
        points.zipWithNext().forEach { (a, b) ->
            wbCheck(a != b && (a.x == b.x || a.y == b.y), "invalidRoute")
        }
    }
}
