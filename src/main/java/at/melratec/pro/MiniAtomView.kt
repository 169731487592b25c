/*
 * Draws a small atom: three flattened orbit ellipses rotated to 0°, 60° and −60°, each with one
 * electron moving on it over time, then a nucleus on top. Each orbit is drawn in its own saved,
 * translated and rotated frame, so the electron position can be computed on an upright ellipse.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.cos
import kotlin.math.sin

/** Miniatur-Bohrsches-Modell: Kern, Schalen, Elektronen. */
class MiniAtomView(context: Context) : MotionView(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val orbit = RectF()

    override fun paint(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val radius = width * 0.4f
        val angles = listOf(0f, 60f, -60f)
        for ((i, tilt) in angles.withIndex()) {
            canvas.save()
            canvas.translate(cx, cy)
            canvas.rotate(tilt)
            // The ellipse's vertical radius is 0.38 of its horizontal one, matching the factor in
            // the electron's y coordinate below.
            orbit.set(-radius, -radius * 0.38f, radius, radius * 0.38f)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.4f * d
            paint.color = LearnPalette.alpha(LearnPalette.electron, 0.45f)
            canvas.drawOval(orbit, paint)
            // Each orbit has its own angular speed in radians per second, one running backwards,
            // plus a start offset of i × 2.1 rad. For example, at 0 seconds the second electron
            // sits at 2.1 rad.
            val angle = seconds * listOf(0.7, -1.05, 0.5)[i] + i * 2.1
            paint.style = Paint.Style.FILL
            paint.color = LearnPalette.electron
            canvas.drawCircle(
                (cos(angle) * radius).toFloat(),
                (sin(angle) * radius * 0.38).toFloat(), 4f * d, paint,
            )
            // Undoes this orbit's translate and rotate before the next orbit.
            canvas.restore()
        }
        // The nucleus is drawn after the orbits, so it covers them. The paint is still in FILL
        // style from the loop.
        paint.color = LearnPalette.proton
        canvas.drawCircle(cx, cy, 9f * d, paint)
        paint.color = LearnPalette.neutron
        canvas.drawCircle(cx - 3f * d, cy - 2f * d, 4f * d, paint)
    }
}
