/*
 * Builds a stroke outline for a named motif on a 24×24 unit grid centred at (12,12). Drawing code
 * scales the result to its own size. Each motif is assembled from ovals, Bézier curves, arcs or
 * straight segments. Any unrecognised name returns an empty path, so nothing is drawn for it.
 */
package at.melratec.pro

import android.graphics.Matrix
import android.graphics.Path
import android.graphics.RectF

internal object MotifShapes {
    fun path(motif: String): Path {
        val p = Path()
        when (motif) {
            "atom" -> {
                // Three 20×7.2 ellipses centred on (12,12) are rotated by 0°, 60° and 120° about
                // the centre, giving three crossing orbits.
                listOf(0f, 60f, 120f).forEach { deg ->
                    val e = Path().apply { addOval(RectF(2f, 8.4f, 22f, 15.6f), Path.Direction.CW) }
                    e.transform(Matrix().apply { setRotate(deg, 12f, 12f) })
                    p.addPath(e)
                }
            }
            "sine" -> {
                p.moveTo(2f, 12f)
                // The first curve bulges above the centre line y=12 and the second below it, so
                // together they make one full wave from x=2 to x=22.
                p.cubicTo(4.5f, 3.5f, 9.5f, 3.5f, 12f, 12f)
                p.cubicTo(14.5f, 20.5f, 19.5f, 20.5f, 22f, 12f)
            }
            "coil" -> {
                p.moveTo(2f, 14f)
                p.lineTo(3f, 14f)
                // Starting at 180° with a 180° sweep draws each 6-wide arc over the top, centred
                // at x 6, 12 and 18. Because forceMoveTo is false, each arc joins the current
                // point with a line, so the coil stays one connected stroke.
                listOf(6f, 12f, 18f).forEach { cx ->
                    p.arcTo(RectF(cx - 3f, 11f, cx + 3f, 17f), 180f, 180f, false)
                }
                p.lineTo(22f, 14f)
            }
            "earth" -> {
                // A vertical stem meets three bars that shrink from 14 to 8 to 3 units wide.
                p.moveTo(12f, 3f); p.lineTo(12f, 11f)
                p.moveTo(5f, 11f); p.lineTo(19f, 11f)
                p.moveTo(8f, 14.5f); p.lineTo(16f, 14.5f)
                p.moveTo(10.5f, 18f); p.lineTo(13.5f, 18f)
            }
            "meter" -> {
                circle(p, 12f, 12f, 9f)
                // The needle runs from the pivot at (12,14.5) to the upper right, and the two
                // short strokes are scale ticks at each side.
                p.moveTo(12f, 14.5f); p.lineTo(16.2f, 9f)
                p.moveTo(7f, 16f); p.lineTo(8.4f, 15f)
                p.moveTo(17f, 16f); p.lineTo(15.6f, 15f)
                circle(p, 12f, 14.5f, 1f)
            }
            "motor" -> {
                circle(p, 12f, 12f, 8.5f)
                // These four segments trace an M shape inside the circle.
                p.moveTo(8.3f, 15.5f); p.lineTo(8.3f, 8.5f)
                p.lineTo(12f, 12.5f); p.lineTo(15.7f, 8.5f); p.lineTo(15.7f, 15.5f)
            }
            else -> Unit
        }
        return p
    }

    private fun circle(p: Path, cx: Float, cy: Float, r: Float) = p.addCircle(cx, cy, r, Path.Direction.CW)
}
