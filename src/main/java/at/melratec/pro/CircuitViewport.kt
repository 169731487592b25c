/*
 * Maps document coordinates to screen pixels through one offset (x, y) and a uniform scale: screen
 * multiplies by scale and adds the offset, and document undoes that. Pan shifts the offset, zoom
 * rescales around a pivot pixel, and fit sets scale and offset so the whole drawing sits centered.
 * All three share and mutate the same three fields, which nothing outside this class can set.
 */
package at.melratec.pro

import at.melratec.rechenkern.WBPoint
import at.melratec.rechenkern.WorkbenchDocument
import at.melratec.rechenkern.WorkbenchGeometry

/// Screen/document mapping and framing for the diagram surface, in pixels; its limits are dp times density.
class CircuitViewport(private val density: Double = 1.0) {
    var x = 0.0
        private set
    var y = 0.0
        private set
    var scale = 1.0
        private set

    fun screen(p: WBPoint) = CircuitPoint(p.x * scale + x, p.y * scale + y)

    fun document(px: Double, py: Double) = CircuitPoint((px - x) / scale, (py - y) / scale)

    fun pan(dx: Double, dy: Double) { x += dx; y += dy }

    fun zoom(factor: Double, px: Double, py: Double) {
        // Captures the document point under the pivot before the scale changes; the next two lines
        // solve for the offset that maps it back onto the same pixel.
        val before = document(px, py)
        // Keeps the point under the pivot fixed while clamping the zoom range.
        scale = (scale * factor).coerceIn(0.02666666666666667 * density, 3.466666666666667 * density)
        x = px - before.x * scale
        y = py - before.y * scale
    }

    fun fit(
        doc: WorkbenchDocument,
        width: Double,
        height: Double,
        padding: Double = 40.0 * density,
        contentMargin: Double = 90.0,
    ): Boolean {
        val points = doc.parts.flatMap { part -> part.pinIDs.indices.map { WorkbenchGeometry.port(part, it) } } +
            doc.wires.flatMap { it.points } + doc.junctions.map { it.position }
        // Returns false without changing any state, so the previous framing stays, when there is
        // nothing to frame or the viewport is no larger than the padding.
        if (points.isEmpty() || width <= padding || height <= padding) return false
        val minX = points.minOf { it.x }; val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }; val maxY = points.maxOf { it.y }
        // At density 1, a 400×200 drawing in a 1000×600 view gives min(1.8667, 960/490 ≈ 1.96,
        // 560/290 ≈ 1.93), so the cap wins; a positive contentMargin keeps the divisors above zero
        // even when every point coincides.
        val fitted = minOf(1.8666666666666665 * density, (width - padding) / (maxX - minX + contentMargin), (height - padding) / (maxY - minY + contentMargin))
        scale = fitted.coerceAtLeast(0.02666666666666667 * density)
        // Centers the bounding box's midpoint on the viewport's midpoint at the new scale.
        x = width / 2 - (minX + maxX) * 0.5 * scale
        y = height / 2 - (minY + maxY) * 0.5 * scale
        return true
    }
}
