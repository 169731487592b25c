/*
 * Draws the connector for step index out of count steps: a top half coming from the previous step
 * and a bottom half leading to the next. Each half curves between the view's horizontal centre and
 * a 44dp side margin. The lit flags choose a thick solid stroke or a thin dashed one for each half
 * separately.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * Vertical trace between the steps of a path: even steps run along the left edge,
 * odd steps along the right edge, with rounded corners toward the centre.
 */
class CircuitTrace @JvmOverloads constructor(
    context: Context,
    private val index: Int = 0,
    private val count: Int = 0,
    private val tint: Int = color(0xFFFFFF),
    private val litBefore: Boolean = false,
    private val litAfter: Boolean = false,
) : View(context) {

    private val traceStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val path = Path()
    /**
     * A dash of 5dp drawn then 6dp skipped, used only for halves that are not lit.
     */
    private val unlitDash = DashPathEffect(
        floatArrayOf(
            5f * resources.displayMetrics.density,
            6f * resources.displayMetrics.density,
        ),
        0f,
    )

    /**
     * With hasPrevious the path runs from the top centre to the margin, bends down through a 16dp
     * quadratic corner and stops at middle; otherwise it starts at middle and bends into the
     * bottom centre the same way. direction is +1 on the left margin, so the corner opens
     * rightward, and -1 on the right.
     */
    private fun drawSegment(margin: Float, direction: Int, unit: Float, middle: Float, canvas: Canvas, hasPrevious: Boolean, lit: Boolean) {
        path.reset()
        if (hasPrevious) {
            path.moveTo(width / 2f, 0f)
            path.lineTo(margin + 16 * unit * direction, 0f)
            path.quadTo(margin, 0f, margin, 16 * unit)
            path.lineTo(margin, middle)
        } else {
            path.moveTo(margin, middle)
            path.lineTo(margin, height - 16 * unit)
            path.quadTo(margin, height.toFloat(), margin + 16 * unit * direction, height.toFloat())
            path.lineTo(width / 2f, height.toFloat())
        }

        // Translucent outer band, then the trace itself: solid when lit, dashed otherwise.
        traceStroke.color = (tint and 0x00FFFFFF) or 0x22000000
        traceStroke.strokeWidth = 10f * unit
        // The path effect must be cleared here because the previous segment may have left the dash
        // set on this shared paint.
        traceStroke.pathEffect = null
        canvas.drawPath(path, traceStroke)
        traceStroke.color = tint
        traceStroke.strokeWidth = (if (lit) 4 else 2) * unit
        traceStroke.pathEffect = if (lit) null else unlitDash
        canvas.drawPath(path, traceStroke)
    }

    override fun onDraw(canvas: Canvas) {
        val unit = resources.displayMetrics.density
        val margin = 44f * unit
        val edge = width - margin
        val sideX = if (index % 2 == 0) margin else edge
        val direction = if (index % 2 == 0) 1 else -1
        val middle = height / 2f
        // The first step has no top half and the last has no bottom half; with the default count
        // of 0, nothing is drawn.
        if (index > 0) drawSegment(sideX, direction, unit, middle, canvas, true, litBefore)
        if (index < count - 1) drawSegment(sideX, direction, unit, middle, canvas, false, litAfter)
    }
}
