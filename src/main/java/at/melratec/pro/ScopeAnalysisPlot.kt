/*
 * Draws one scope trace inside a fixed time window, with optional sample markers a and b. `onDraw`
 * scales the canvas so that all drawing happens in dp, then fills a rounded background. It maps
 * time linearly across the window width and value across the trace's own min to max range. Curve
 * segments are split wherever consecutive samples are more than `maximumGap` apart, and each
 * marker becomes a dashed vertical line with a dot. The `Path` and `Paint` are reused on every
 * draw.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import at.melratec.rechenkern.WBSample
import at.melratec.rechenkern.WBScopeTrace
import at.melratec.rechenkern.WBScopeWindow
import kotlin.math.max

class ScopeAnalysisPlot(
    context: Context,
    private val trace: WBScopeTrace,
    private val window: WBScopeWindow,
    private val maximumGap: Double,
    private val a: WBSample?,
    private val b: WBSample?,
    private val accent: Int,
    private val orange: Int,
    private val green: Int,
) : View(context) {
    private val theme = Design(context)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    private val curve = Path()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        // From here on, coordinates, radii and stroke widths are in dp; the view size is divided
        // by density to match.
        canvas.scale(density, density)
        val width = this.width / density
        val height = this.height / density
        canvas.clipRect(0f, 0f, width, height)
        paint.style = Paint.Style.FILL
        paint.color = canvasColor(theme)
        canvas.drawRoundRect(0f, 0f, width, height, 8f, 8f, paint)
        // An empty trace leaves only the background; returning through restore keeps the earlier
        // save balanced.
        val minimum = trace.samples.minOfOrNull { it.value } ?: return canvas.restore()
        val maximum = trace.samples.maxOfOrNull { it.value } ?: return canvas.restore()
        // The 1e-9 floor avoids dividing by zero for a flat trace, which is then drawn along the
        // bottom margin.
        val range = max(1e-9, maximum - minimum)
        fun xOf(sample: WBSample): Float =
            (width * (sample.time - window.start) / window.duration).toFloat()
        fun yOf(sample: WBSample): Float =
            (height - 6f - (height - 12f) * (sample.value - minimum) / range).toFloat()
        curve.rewind()
        trace.samples.forEachIndexed { index, sample ->
            if (index == 0) curve.moveTo(xOf(sample), yOf(sample))
            else if (sample.time - trace.samples[index - 1].time > maximumGap)
                curve.moveTo(xOf(sample), yOf(sample))
            else curve.lineTo(xOf(sample), yOf(sample))
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        paint.color = accent
        paint.strokeJoin = Paint.Join.ROUND
        canvas.drawPath(curve, paint)
        // Marker a is drawn in orange and b in green; a null marker is skipped.
        listOf(a to orange, b to green).forEach { (sample, color) ->
            sample?.let {
                paint.color = color
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1f
                paint.pathEffect = DashPathEffect(floatArrayOf(4f, 3f), 0f)
                canvas.drawLine(xOf(it), 0f, xOf(it), height, paint)
                // Clearing the dash effect keeps later strokes, including the next frame's curve,
                // solid.
                paint.pathEffect = null
                paint.style = Paint.Style.FILL
                canvas.drawCircle(xOf(it), yOf(it), 4f, paint)
            }
        }
        canvas.restore()
    }
}
