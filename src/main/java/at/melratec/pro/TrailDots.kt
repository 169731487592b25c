/*
 * Draws a row of evenly spaced stage dots over a horizontal line, capped at a maximum width and
 * fixed at 16dp tall. onMeasure settles the size, and onDraw then lays the dots out from that
 * measured width. Drawing runs in three layers: a faint base line, the highlighted segments, and
 * then one dot per stage index from 0 to total minus one. Each dot is styled as completed, current
 * or open, and completed wins when an index is both completed and current. A single Paint is
 * reused, so every branch sets the style, width and color it relies on.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.min

/**
 * Pfad-Punkte in Kapitelfarbe: erledigte Stufen voll, die gerade gespielte farbig hervorgehoben,
 * offene Stufen als ruhige Ringe. Zeichnet auf Canvas.
 */
class TrailDots(
    context: Context,
    private val total: Int,
    private val completed: Set<Int>,
    private val current: Int?,
    private val lit: Set<Int>,
    private val tint: Int,
    private val maxWidthDp: Int
) : View(context) {

    /**
     * Round caps make the line ends and highlighted segments end in semicircles.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }

    init {
        // The dots are decorative only, so accessibility services skip this view.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Width follows maxWidthDp and ignores any exact size from the parent beyond that cap; height
     * ignores heightMeasureSpec entirely.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        val maxPx = (maxWidthDp * density).toInt()
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        // Example: maxWidthDp 200 at density 2 gives 400px; an AT_MOST or EXACTLY spec of 350
        // yields 350, while UNSPECIFIED yields 400.
        val width =
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) maxPx
            else min(availableWidth, maxPx)
        setMeasuredDimension(width, (16f * density).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        // With no stages there is nothing to draw, and this also keeps the division below away
        // from zero.
        if (total <= 0) return
        val density = resources.displayMetrics.density
        val cy = height / 2f
        // Dots span from 6dp in from the left to 6dp in from the right. Example: width 300px,
        // density 2, total 5 gives step (300-24)/4 = 69, so dots sit at 12, 81, 150, 219, 288.
        // With total 1, step is 0 and the single dot sits at the left inset.
        val step = if (total > 1) (width - 12f * density) / (total - 1) else 0f
        fun cx(i: Int) = 6f * density + i * step

        // Basis-Strich in halbtransparenter Kapitelfarbe
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f * density
        paint.color = LearnPalette.alpha(tint, 0.35f)
        canvas.drawLine(6f * density, cy, width - 6f * density, cy, paint)

        // Hervorgehobene Strecken in voller Kapitelfarbe
        paint.strokeWidth = 3f * density
        paint.color = tint
        // Each lit index i highlights the segment from dot i to dot i+1, so the last index is
        // dropped because it has no following dot. The style is still STROKE from the base line.
        lit.filter { it + 1 < total }.forEach {
            canvas.drawLine(cx(it), cy, cx(it + 1), cy, paint)
        }

        // Dots are drawn after the lines so that they cover the line underneath them.
        for (i in 0 until total) {
            when {
                i in completed -> {
                    paint.style = Paint.Style.FILL
                    paint.color = tint
                    canvas.drawCircle(cx(i), cy, 4.5f * density, paint)
                }
                i == current -> {
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = 2.5f * density
                    paint.color = tint
                    canvas.drawCircle(cx(i), cy, 5f * density, paint)
                }
                else -> {
                    // Open dots get a filled disc first and then a ring at the same radius.
                    paint.style = Paint.Style.FILL
                    paint.color = LearnPalette.alpha(0, 0.25f)
                    canvas.drawCircle(cx(i), cy, 3.5f * density, paint)
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = 1.5f * density
                    paint.color = LearnPalette.alpha(tint, 0.6f)
                    canvas.drawCircle(cx(i), cy, 3.5f * density, paint)
                }
            }
        }
    }
}
