/*
 * Draws a pill-shaped progress bar: a full rounded track, then a rounded fill whose width is value
 * divided by total.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

internal class ProgressCapsule(context: Context, private val value: Int, private val total: Int, private val track: Int, private val fillColor: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    init { importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
    override fun onDraw(canvas: Canvas) {
        val radius = height / 2f
        paint.color = track
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, paint)
        // With value 3 and total 4 the fill covers 0.75 of the width. A total of 0 divides by 1,
        // and a value above total is clamped to the full width.
        val fraction = (value.toFloat() / total.coerceAtLeast(1)).coerceIn(0f, 1f)
        if (fraction <= 0f) return
        paint.color = fillColor
        canvas.drawRoundRect(0f, 0f, width * fraction, height.toFloat(), radius, radius, paint)
    }
}
