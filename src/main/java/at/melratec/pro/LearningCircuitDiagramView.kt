/*
 * Draws a fixed schematic of battery B1, switch S1 and lamp H1 with labels V1 to V3 in a 300 by
 * 180 coordinate space scaled to the view. closed selects a level or a raised switch lever. The
 * lamp is ringed and crossed in green and filled with a green wash only when revealed and closed
 * are both true. The three Paints, the Path and the RectF are shared across all drawing steps, so
 * each step sets color and width before it draws.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

class LearningCircuitDiagramView(
    context: Context,
    private val closed: Boolean,
    private val revealed: Boolean,
    private val palette: MediaPalette = MediaPalette.night,
) : View(context) {
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val path = Path()
    private val oval = RectF()

    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Height follows the 300:180 design ratio with integer division: a width of 600 px gives a
        // height of 360 px.
        setMeasuredDimension(width, width * 180 / 300)
    }

    /**
     * points holds x,y pairs. The first pair starts the path and each further pair adds a segment,
     * so the array needs an even length of at least two.
     */
    private fun line(points: FloatArray, color: Int = palette.ink, width: Float = 2.5f, canvas: Canvas) {
        path.reset()
        path.moveTo(points[0], points[1])
        var index = 2
        while (index < points.size) {
            path.lineTo(points[index], points[index + 1])
            index += 2
        }
        stroke.color = color
        stroke.strokeWidth = width
        canvas.drawPath(path, stroke)
    }

    private fun text(value: String, x: Float, y: Float, size: Float = 13f, canvas: Canvas) {
        label.textSize = size
        label.color = palette.ink
        val metrics = label.fontMetrics
        // ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // until the vertical middle of the glyphs sits on y.
        canvas.drawText(value, x, y - (metrics.ascent + metrics.descent) / 2f, label)
    }

    override fun onDraw(canvas: Canvas) {
        val save = canvas.save()
        // Width and height are scaled independently, so a view whose height is off the design
        // ratio stretches the drawing.
        canvas.scale(width / 300f, height / 180f)
        val accent = if (revealed && closed) palette.green else palette.ink
        line(floatArrayOf(45f, 70f, 45f, 34f, 122f, 34f), canvas = canvas)
        line(floatArrayOf(178f, 34f, 255f, 34f, 255f, 70f), canvas = canvas)
        line(floatArrayOf(255f, 110f, 255f, 150f, 45f, 150f, 45f, 110f), canvas = canvas)
        oval.set(25f, 70f, 65f, 110f)
        stroke.color = palette.ink
        stroke.strokeWidth = 2.5f
        canvas.drawOval(oval, stroke)
        text("+", 45f, 81f, 18f, canvas)
        text("−", 45f, 101f, 18f, canvas)
        text("B1", 83f, 91f, canvas = canvas)
        text("S1", 151f, 60f, canvas = canvas)
        text("H1", 214f, 91f, canvas = canvas)
        text("V1", 86f, 20f, 11f, canvas)
        text("V2", 216f, 20f, 11f, canvas)
        text("V3", 150f, 165f, 11f, canvas)
        // The open lever ends above and short of the right contact at x 178, which leaves a
        // visible gap in the top wire.
        if (closed) line(floatArrayOf(122f, 34f, 178f, 34f), canvas = canvas)
        else line(floatArrayOf(122f, 34f, 169f, 9f), canvas = canvas)
        for (x in floatArrayOf(122f, 178f)) {
            // Each contact is filled with the surface color first, so it covers the wire ends
            // beneath it, and is then outlined.
            oval.set(x - 3f, 31f, x + 3f, 37f)
            fill.color = palette.surface
            canvas.drawOval(oval, fill)
            stroke.color = palette.ink
            stroke.strokeWidth = 2f
            canvas.drawOval(oval, stroke)
        }
        oval.set(235f, 70f, 275f, 110f)
        if (revealed && closed) {
            fill.color = palette.greenWash
            canvas.drawOval(oval, fill)
        }
        stroke.color = accent
        stroke.strokeWidth = 2.5f
        canvas.drawOval(oval, stroke)
        line(floatArrayOf(241f, 76f, 269f, 104f), accent, canvas = canvas)
        line(floatArrayOf(269f, 76f, 241f, 104f), accent, canvas = canvas)
        canvas.restoreToCount(save)
    }
}
