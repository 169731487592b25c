/*
 * Custom View that draws a named, tinted glyph, scaled from a fixed 38-unit box to the view's
 * size.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class WorkshopGlyph(context: Context, private val name: String, private val tint: Int) : View(context) {
    private val paint: Paint = glyphPaint()

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        // Separate x and y scales stretch the box to fill the view, and the 7-unit shift moves the
        // drawing inward.
        val scale = width / 38f
        canvas.scale(scale, height / 38f)
        canvas.translate(7f, 7f)
        drawGlyph(canvas, name, paint, tint)
        canvas.restore()
    }
}
