/*
 * Draws one MotifShapes motif as a tinted stroke inside the largest square that fits, centred in
 * the view. With motion on, the sine motif scrolls a precomputed wave, while atom and motor
 * rotate. Timing comes from MotionView's seconds. onSizeChanged builds the wave geometry, and
 * paint reads the period and compact values it sets.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

class MotifView(
    context: Context,
    internal val motif: String,
    private val lineWidthDp: Float,
    private val tint: Int,
    private val motion: Boolean
) : MotionView(context) {
    private val shapePath = MotifShapes.path(motif)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = tint
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = tint }
    private val wavePath = Path()
    private var period = 0f
    private var compact = false

    /**
     * Other motifs stay static even when motion is true, because MotionView's running also
     * requires animated.
     */
    override val animated: Boolean
        get() = motion && (motif == "sine" || motif == "atom" || motif == "motor")

    /**
     * Only the animated sine uses wavePath; in every other case it stays reset and empty.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        wavePath.reset()
        if (motif != "sine" || !motion) return
        // A strip wider than twice its height gets a wide wave. For 300×100, the period is 100 and
        // the amplitude 40. A 48×48 view instead gets a period of 40 and an amplitude of 12.75.
        compact = w > h * 2
        val scale = min(w, h).toFloat()
        period = if (compact) w / 3f else scale * 20f / 24f
        val amplitude = if (compact) h * 0.4f else scale * 6.375f / 24f
        // The path extends at least one period past the right edge, so shifting it left by up to
        // one period still covers the full width.
        val across = if (compact) w * 2f else w + period
        // There are 241 sample points, from i=0 to i=240 inclusive.
        for (i in 0..240) {
            val x = across * i / 240f
            val y = h / 2f - (sin((x / period) * 2.0 * PI) * amplitude).toFloat()
            if (i == 0) wavePath.moveTo(x, y) else wavePath.lineTo(x, y)
        }
    }

    override fun paint(canvas: Canvas) {
        if (motif == "sine" && motion) {
            // Progress runs from 0 to 1 every 2.6 s. Shifting by exactly one period at the end
            // matches the start, so the loop has no visible jump.
            val progress = ((seconds % 2.6) / 2.6).toFloat()
            // Compact strips use a fixed 2.5 dp stroke instead of lineWidthDp.
            strokePaint.strokeWidth = (if (compact) 2.5f else lineWidthDp) * d
            canvas.save()
            canvas.clipRect(0, 0, width, height)
            canvas.translate(-period * progress, 0f)
            canvas.drawPath(wavePath, strokePaint)
            canvas.restore()
            return
        }
        val side = min(width, height).toFloat()
        // One grid unit becomes side/24 pixels, so a 48 px side gives 2 px per unit.
        val unit = side / 24f
        canvas.save()
        canvas.translate((width - side) / 2f, (height - side) / 2f)
        if (motif == "atom" || motif == "motor") {
            // The motif makes one full turn about the square's centre every 18 seconds.
            val angle = ((seconds % 18.0) / 18.0 * 360.0).toFloat()
            canvas.rotate(angle, side / 2f, side / 2f)
        }
        canvas.scale(unit, unit)
        // The stroke width is divided by unit because canvas.scale also enlarges strokes. This
        // keeps the visible width at lineWidthDp dp.
        strokePaint.strokeWidth = lineWidthDp * d / unit
        canvas.drawPath(shapePath, strokePaint)
        // Only the atom gets a filled nucleus at the grid centre.
        if (motif == "atom") canvas.drawCircle(12f, 12f, 1.6f, fillPaint)
        canvas.restore()
    }
}
