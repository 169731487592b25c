/*
 * Draws a radio mark: a ring stroked in the tint and inset 2 dp from the smaller side, plus a
 * filled dot 4 dp smaller in radius when selected.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.min

/**
 * The shared radio mark — one outlined ring, filled centre when
 * selected, tinted by [tint].
 */
internal class ChoiceCircle @JvmOverloads constructor(
    context: Context,
    private val selected: Boolean = false,
    private val tint: Int = Design.nightMuted,
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init { importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }

    override fun onDraw(canvas: Canvas) {
        val density = resources.displayMetrics.density
        // Example: a 24 by 24 dp view gives a 10 dp ring and a 6 dp dot.
        val radius = min(width, height) / 2f - 2f * density
        paint.color = tint
        // The style is set on every draw because the selected branch leaves the shared paint in
        // fill mode.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f * density
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
        if (selected) {
            paint.style = Paint.Style.FILL
            canvas.drawCircle(width / 2f, height / 2f, radius - 4f * density, paint)
        }
    }
}
