/*
 * Draws one marker of a vertical rail: a filled circle with a tinted outline near the top. Unless
 * this is the last marker, a faded connector runs from the circle's bottom to the view's bottom
 * edge. The view is excluded from accessibility.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

internal class ThoughtRail(
    context: Context,
    private val tint: Int,
    private val fill: Int,
    private val last: Boolean
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        val centerX = width / 2f
        val radius = 5f * density
        // The circle's top sits 5 dp below the view top, so its center is 10 dp down.
        val centerY = 5f * density + radius
        if (!last) {
            paint.style = Paint.Style.FILL
            paint.color = LearnPalette.alpha(tint, .35f)
            canvas.drawRect(
                centerX - 1.5f * density, centerY + radius, centerX + 1.5f * density, height.toFloat(), paint
            )
        }
        paint.style = Paint.Style.FILL
        paint.color = fill
        canvas.drawCircle(centerX, centerY, radius, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f * density
        paint.color = tint
        canvas.drawCircle(centerX, centerY, radius, paint)
    }
}
