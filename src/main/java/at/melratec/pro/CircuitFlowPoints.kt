/*
 * Turns a current into an animation speed and places evenly spaced flow dots along a polyline,
 * with the phase sliding the dots along it.
 */
package at.melratec.pro

import at.melratec.rechenkern.WBPoint
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.log10

/** Flow animation mathematics. */
object CircuitFlowPoints {
    fun speed(current: Double): Double {
        // Maps the magnitude logarithmically from 1e-6 to 1 onto 8 to 140, clamped at both ends;
        // 0.001 gives 8 + 132 * 0.5 = 74, and zero gives 8.
        return 8.0 + 132.0 * ((log10(abs(current)) + 6.0) / 6.0).coerceIn(0.0, 1.0)
    }

    fun positions(points: List<WBPoint>, current: Double, phase: Double, scale: Double = 1.0): List<CircuitPoint> {
        if (!current.isFinite() || abs(current) <= 1.0E-9 || points.size < 2) return emptyList()
        val segments = points.zipWithNext { a, b -> hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()) }
        val total = segments.sum()
        val spacing = 16.0 / scale
        // Wraps phase into [0, spacing) even when it is negative: with scale 1, a phase of -5
        // gives 11, so dots fall at 11, 27, 43 and so on.
        var distance = (phase / scale % spacing + spacing) % spacing
        return buildList {
            while (distance < total) {
                var remaining = distance
                for (segment in segments.indices) {
                    val length = segments[segment]
                    // Zero-length segments are skipped, and a distance equal to a segment's length
                    // lands on that segment's end point.
                    if (length <= 0.0 || remaining > length) {
                        remaining -= length
                        continue
                    }
                    add(CircuitPoint(
                        points[segment].x + (points[segment + 1].x - points[segment].x) * remaining / length,
                        points[segment].y + (points[segment + 1].y - points[segment].y) * remaining / length,
                    ))
                    break
                }
                distance += spacing
            }
        }
    }
}
