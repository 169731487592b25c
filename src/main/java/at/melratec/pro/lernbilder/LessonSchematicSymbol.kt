/*
 * Appends line art for named schematic symbols to a caller's Path. Each symbol is laid out on a
 * 24×24 grid. build sets a shared scale and origin and points the helpers at the output path. The
 * helpers then turn grid coordinates into pixels while adding lines, ovals, rounded rectangles and
 * arcs. That state lives in this single object, so build is synchronized, and an unknown symbol
 * name adds nothing.
 */
package at.melratec.pro.lernbilder

import android.graphics.Path
import android.graphics.RectF
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/** Schematische Symbole der Lernbild-Szenen: Pfade in der 24er-Grundeinheit, in das Ziel-Rect skaliert. */
internal object LessonSchematicSymbol {
    /**
     * One scratch rectangle is reused for every oval, rounded rectangle and arc, so no rectangle
     * is allocated per shape.
     */
    private val oval = RectF()
    private var left = 0f
    private var top = 0f
    /**
     * Pixels per grid unit; it is set again, together with left and top, on each build.
     */
    private var k = 1f
    /**
     * The path the helpers append to; it is replaced by the caller's path at the start of each
     * build.
     */
    private var path = Path()

    /**
     * Grid to pixels: with a rect left of 100 and k = 2, grid x 12 maps to 124.
     */
    private fun px(x: Double) = left + x.toFloat() * k
    private fun py(y: Double) = top + y.toFloat() * k
    /**
     * Coordinates come in x,y pairs: the first pair opens a new contour with moveTo and later
     * pairs are joined, so separate calls stay unconnected.
     */
    private fun line(vararg xy: Double) {
        path.moveTo(px(xy[0]), py(xy[1]))
        var i = 2
        while (i < xy.size) {
            path.lineTo(px(xy[i]), py(xy[i + 1]))
            i += 2
        }
    }
    private fun ring(x: Double, y: Double, r: Double) {
        oval.set(px(x - r), py(y - r), px(x + r), py(y + r))
        path.addOval(oval, Path.Direction.CW)
    }
    private fun roundRect(x: Double, y: Double, w: Double, h: Double, corner: Double) {
        oval.set(px(x), py(y), px(x + w), py(y + h))
        // The corner radius is scaled by k like the coordinates, so corners keep their proportion
        // at any size.
        path.addRoundRect(oval, corner.toFloat() * k, corner.toFloat() * k, Path.Direction.CW)
    }
    private fun arc(x: Double, y: Double, r: Double, start: Double, end: Double, clockwise: Boolean) {
        // The sweep is normalized into 0..360 degrees and negated when clockwise. With start 180
        // and end 0, the false case gives (−180 % 360 + 360) % 360 = 180, a sweep through 270°,
        // the top on a y-down canvas. The true case gives −180, through the bottom. Equal start
        // and end give a sweep of 0.
        val sweep = if (clockwise) -(((start - end) % 360 + 360) % 360)
                    else ((end - start) % 360 + 360) % 360
        val f = r.toFloat()
        oval.set(px(x) - k * f, py(y) - k * f, px(x) + k * f, py(y) + k * f)
        // Because forceMoveTo is false, arcTo draws a line from the current point to the arc
        // start, which joins each arc to the segment before it.
        path.arcTo(oval, start.toFloat(), sweep.toFloat(), false)
    }

    /**
     * Synchronized because scale, origin and target path are shared fields; two concurrent builds
     * would otherwise write into each other's output.
     */
    @Synchronized
    fun build(symbol: String, rect: RectF, out: Path) {
        path = out
        // The smaller side sets the scale, so the symbol stays square. A 48×32 rect gives k =
        // 32/24 ≈ 1.33, and the grid starts at the rect's left edge rather than being centered.
        k = minOf(rect.width(), rect.height()) / 24f
        left = rect.left
        top = rect.top
        when (symbol) {
            "source" -> {
                line(1.5,12.0, 9.0,12.0); line(15.0,12.0, 22.5,12.0)
                line(9.0,5.5, 9.0,18.5); line(15.0,8.5, 15.0,15.5)
            }
            "resistor" -> { line(1.5,12.0, 6.0,12.0); line(18.0,12.0, 22.5,12.0); roundRect(6.0,8.5, 12.0,7.0, 1.0) }
            "capacitor" -> {
                line(1.5,12.0, 10.0,12.0); line(14.0,12.0, 22.5,12.0)
                line(10.0,6.0, 10.0,18.0); line(14.0,6.0, 14.0,18.0)
            }
            "coil" -> {
                line(1.5,12.0, 5.4,12.0); line(18.6,12.0, 22.5,12.0)
                // Three upper half-circles of radius 2.6; the first starts at 8 − 2.6 = 5.4 where
                // the left lead ends, and the last ends at 18.6 where the right lead begins.
                for (cx in doubleArrayOf(8.0, 12.0, 16.0)) arc(cx, 12.0, 2.6, 180.0, 0.0, false)
            }
            "motor" -> {
                ring(12.0,12.0, 8.0)
                line(8.0,16.0, 8.0,8.0, 12.0,12.5, 16.0,8.0, 16.0,16.0)
            }
            "diode" -> {
                line(1.5,12.0, 22.5,12.0)
                line(8.0,6.5, 8.0,17.5, 16.0,12.0, 8.0,6.5)
                line(16.0,6.5, 16.0,17.5)
            }
            "meter" -> {
                ring(12.0,12.0, 9.5)
                line(12.0,13.0, 17.0,7.0)
                line(6.5,16.5, 8.0,15.0); line(17.5,16.5, 16.0,15.0)
            }
            "magnet" -> {
                path.moveTo(px(7.0),py(4.0)); path.lineTo(px(7.0),py(13.0))
                // A clockwise arc from 180 to 0 sweeps −180° through the bottom, forming the U
                // between the legs at x 7 and 17; the right leg then rises back to y 4.
                arc(12.0,13.0, 5.0, 180.0, 0.0, true); path.lineTo(px(17.0),py(4.0))
                line(4.5,4.0, 9.5,4.0); line(14.5,4.0, 19.5,4.0)
            }
            "sun" -> {
                ring(12.0,12.0, 4.0)
                repeat(8) { i ->
                    val a = i * PI / 4.0
                    // Rays at 45° steps run from radius 6.5 to 9.5, leaving a gap outside the core
                    // ring of radius 4.
                    line(12.0 + 6.5 * cos(a), 12.0 + 6.5 * sin(a), 12.0 + 9.5 * cos(a), 12.0 + 9.5 * sin(a))
                }
            }
            "lamp" -> {
                line(1.5,12.0, 6.0,12.0); line(18.0,12.0, 22.5,12.0); ring(12.0,12.0, 6.0)
                line(7.8,7.8, 16.2,16.2); line(16.2,7.8, 7.8,16.2)
            }
            "atom" -> {
                ring(12.0,12.0, 2.4)
                // The orbit is a flat ellipse, 20 units wide and 7 high, around the nucleus ring.
                oval.set(px(2.0),py(8.5), px(22.0),py(15.5)); path.addOval(oval, Path.Direction.CW)
            }
            "filter" -> {
                line(2.0,8.0, 10.0,8.0)
                // The curve continues from (10, 8), where the line before it ended.
                path.quadTo(px(13.0),py(8.0), px(16.0),py(18.0))
                line(16.0,18.0, 22.0,18.0)
            }
            "sine" -> {
                path.moveTo(px(2.0),py(12.0))
                var x = 2.5
                // Samples every 0.5 units from 2.5 to 22: one full period over 20 units with
                // amplitude 7. y is subtracted because the canvas y axis points down.
                while (x <= 22.0) { path.lineTo(px(x), py(12.0 - sin((x - 2.0) / 20.0 * 2.0 * PI) * 7.0)); x += 0.5 }
            }
            "transformer" -> {
                for (y in doubleArrayOf(7.0, 12.0, 17.0)) { ring(7.0,y, 2.5); ring(17.0,y, 2.5) }
                line(11.0,4.0, 11.0,20.0); line(13.0,4.0, 13.0,20.0)
            }
            "threePhase" -> {
                ring(12.0,12.0, 9.5)
                repeat(3) { i ->
                    val a = -PI / 2.0 + i * 2 * PI / 3.0
                    // Three spokes 120° apart, the first pointing straight up at −90°.
                    line(12.0,12.0, 12.0 + 7.0 * cos(a), 12.0 + 7.0 * sin(a))
                }
            }
            "reactance" -> {
                line(1.5,12.0, 3.4,12.0)
                // Two bumps ending at 10 + 2.6 = 12.6, where the lead to the plates at 16 and 19
                // begins.
                for (cx in doubleArrayOf(6.0, 10.0)) arc(cx, 12.0, 2.6, 180.0, 0.0, false)
                line(12.6,12.0, 16.0,12.0)
                line(16.0,6.5, 16.0,17.5); line(19.0,6.5, 19.0,17.5)
                line(19.0,12.0, 22.5,12.0)
            }
            "phasor" -> {
                line(4.0,19.0, 19.0,19.0); line(15.5,16.5, 19.0,19.0, 15.5,21.5)
                line(4.0,19.0, 17.0,6.0); line(12.5,6.8, 17.0,6.0, 16.2,10.5)
            }
            "cable" -> {
                roundRect(2.0,6.0, 20.0,12.0, 6.0)
                line(5.0,10.0, 19.0,10.0); line(5.0,14.0, 19.0,14.0)
            }
            "earth" -> {
                line(12.0,3.0, 12.0,12.0); line(5.5,12.0, 18.5,12.0)
                line(8.5,15.5, 15.5,15.5); line(11.0,19.0, 13.0,19.0)
            }
            "practice" -> {
                roundRect(4.0,4.0, 16.0,16.0, 2.0)
                line(8.0,12.5, 11.0,15.5, 16.5,9.0)
            }
            "charge" -> {
                ring(8.0,12.0, 5.0); ring(17.0,12.0, 4.0)
                line(6.0,12.0, 10.0,12.0); line(8.0,10.0, 8.0,14.0)
                line(15.5,12.0, 18.5,12.0)
            }
            "harmonics" ->
                line(2.0,16.0, 6.0,16.0, 6.0,8.0, 12.0,8.0, 12.0,16.0, 18.0,16.0, 18.0,8.0, 22.0,8.0)
            "resonance" -> {
                path.moveTo(px(2.0), py(20.0))
                var x = 2.5
                // A peak of height 15 at x = 12 that falls to half height at x = 12 ± 2.2,
                // measured up from the baseline at y 20.
                while (x <= 22.0) { path.lineTo(px(x), py(20.0 - 15.0 / (1.0 + ((x - 12.0) / 2.2).pow(2.0)))); x += 0.5 }
            }
            "power" ->
                line(13.5,2.0, 5.0,13.5, 11.5,13.5, 10.0,22.0, 19.0,10.0, 12.5,10.0, 13.5,2.0)
            "current" -> {
                line(2.0,12.0, 22.0,12.0); ring(6.0,12.0, 1.2); ring(12.0,12.0, 1.2)
                // An arrowhead at the right end shows the direction.
                line(16.0,8.5, 19.5,12.0, 16.0,15.5)
            }
        }
    }
}
