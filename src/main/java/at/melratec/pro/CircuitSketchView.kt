/*
 * Draws a small fixed circuit sketch in a 240 by 92 unit space scaled to the view width, with the
 * switch closed or open and, when closed, an optional glow around the bulb. The paths are built
 * once in the constructor. onDraw only changes stroke widths and fill colours on the two shared
 * paints before drawing them.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

class CircuitSketchView(
    context: Context,
    private val tint: Int,
    private val closed: Boolean = true,
    private val glow: Boolean = true,
) : View(context) {
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = tint
    }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)

    // Wire loop with the switch lever, the crossed bulb and the switch contact.
    private val wire = Path().apply {
        moveTo(30f, 18f); lineTo(100f, 18f)
        moveTo(142f, 18f); lineTo(196f, 18f); lineTo(196f, 43f)
        moveTo(196f, 67f); lineTo(196f, 82f); lineTo(30f, 82f); lineTo(30f, 62f)
        moveTo(30f, 48f); lineTo(30f, 18f)
        moveTo(104f, 18f)
        // When closed, the lever reaches the contact ring spanning 136.5 to 143.5; when open, it
        // rises to y 4 instead.
        if (closed) lineTo(138f, 18f) else lineTo(134f, 4f)
        addOval(RectF(184f, 43f, 208f, 67f), Path.Direction.CW)
        moveTo(187.5f, 46.5f); lineTo(204.5f, 63.5f)
        moveTo(204.5f, 46.5f); lineTo(187.5f, 63.5f)
        addOval(RectF(136.5f, 14.5f, 143.5f, 21.5f), Path.Direction.CW)
    }

    /**
     * Two plates drawn across the gap left in the left wire between y 48 and y 62, the upper one
     * longer.
     */
    private val battery = Path().apply {
        moveTo(18f, 48f); lineTo(42f, 48f)
        moveTo(23f, 62f); lineTo(37f, 62f)
    }

    private val outerGlow = RectF(170f, 29f, 222f, 81f)
    private val innerGlow = RectF(179f, 38f, 213f, 72f)
    private val pivot = RectF(98.5f, 14.5f, 105.5f, 21.5f)

    init {
        // The sketch is decorative only, so it is hidden from accessibility services.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Height follows width at a ratio of 92/240 and ignores the height spec, so a width of
        // 480px gives 184px.
        setMeasuredDimension(width, (width * 92f / 240f).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val scale = width / 240f
        // Every coordinate is in the 240-unit space; the restore at the end keeps this scale out
        // of any later drawing.
        canvas.save(); canvas.scale(scale, scale)
        // The glow is drawn first so the wire and bulb strokes sit on top of it.
        if (closed && glow) {
            fill.color = LearnPalette.alpha(LearnPalette.glow, .22f)
            canvas.drawOval(outerGlow, fill)
            fill.color = LearnPalette.alpha(LearnPalette.glow, .35f)
            canvas.drawOval(innerGlow, fill)
        }
        stroke.strokeWidth = 2.4f
        canvas.drawPath(wire, stroke)
        fill.color = tint
        canvas.drawOval(pivot, fill)
        stroke.strokeWidth = 3f
        canvas.drawPath(battery, stroke)
        canvas.restore()
    }
}
