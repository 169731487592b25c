/*
 * Draws a horizontal progress rail for a unit of count steps, inset 6dp on each side and centred
 * vertically. Setting progress clamps it and triggers a redraw.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * Unit progress rail: up to 12 steps are drawn as dots, longer units as a filled bar
 * with small notches at the part starts.
 */
class LessonProgress @JvmOverloads constructor(
    context: Context,
    private val count: Int = 0,
    private val partStarts: List<Int> = emptyList()
) : View(context) {
    var progress = 1
        set(value) {
            // Clamped to 1..count, with count treated as at least 1, so progress stays 1 when
            // there are no steps.
            field = value.coerceIn(1, count.coerceAtLeast(1))
            invalidate()
        }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        if (count < 1) return
        val density = resources.displayMetrics.density
        val inset = 6f * density
        val width = width - inset * 2
        val y = height / 2f
        // Draws a rounded bar centred on y; its corner radius is half the thickness, which gives
        // round ends.
        fun line(x0: Float, x1: Float, color: Int, thickness: Float) { paint.style = Paint.Style.FILL; paint.color = color; val half = thickness / 2f; canvas.drawRoundRect(x0, y - half, x1, y + half, half, half, paint) }
        val rail = 0x59A9B9D3.toInt()
        // In bar mode, count 20 with progress 5 fills a quarter of the width.
        if (count > 12) {
            val cap = inset
            line(inset, inset + width, rail, cap); line(inset, inset + width * progress / count, Design.lime, cap)
            // Each notch is 2dp wide and 8dp tall at start/count of the width; starts at 0 or at
            // count and beyond are skipped.
            paint.color = Design.night; partStarts.filter { it > 0 && it < count }.forEach { start -> val x = inset + width * start / count; canvas.drawRect(x - density, y - 4f * density, x + density, y + 4f * density, paint) }
            return
        }
        // The lime segment ends at the current dot, after progress-1 of count-1 gaps; with count 1
        // the divisor becomes 1, so no division by zero.
        line(inset, inset + width, rail, 4f * density); line(inset, inset + width * (progress - 1) / (count - 1).coerceAtLeast(1), Design.lime, 4f * density)
        repeat(count) { index ->
            val x = inset + index * width / (count - 1).coerceAtLeast(1)
            // The current dot is larger with a night-ink ring; earlier dots are filled lime and
            // later dots are filled night.
            val current = index == progress - 1
            val radius = (if (current) 5f else 3.5f) * density
            paint.style = Paint.Style.FILL; paint.color = if (index < progress) Design.lime else Design.night; canvas.drawCircle(x, y, radius, paint)
            paint.style = Paint.Style.STROKE; paint.color = if (current) Design.nightInk else Design.lime; paint.strokeWidth = (if (current) 2f else 1.3f) * density; canvas.drawCircle(x, y, radius, paint)
        }
    }
}
