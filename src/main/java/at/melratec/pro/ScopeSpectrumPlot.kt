/*
 * Draws an amplitude spectrum as vertical stems from a fixed baseline. Stems are scaled so the
 * largest amplitude nearly fills the height. The bin whose index equals selected is drawn in the
 * highlight color with a dot on top, and changing selected triggers a redraw.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import at.melratec.rechenkern.WBScopeSpectrum

/** Nonnegative amplitude spectrum with the selected bin highlighted. */
class ScopeSpectrumPlot(
    context: Context,
    private val spectrum: WBScopeSpectrum,
    private val accent: Int,
    private val highlight: Int,
) : View(context) {
    private val theme = Design(context)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    var selected: Int = 1
        set(value) { if (field != value) { field = value; invalidate() } }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        canvas.scale(density, density)
        val width = this.width / density
        val height = this.height / density
        // With no bins, or only zero amplitudes, maximum is 0 and every stem gets length 0 instead
        // of dividing by zero.
        val maximum = spectrum.bins.maxOfOrNull { it.amplitude } ?: 0.0
        paint.style = Paint.Style.FILL
        paint.color = canvasColor(theme)
        canvas.drawRoundRect(0f, 0f, width, height, 8f, 8f, paint)
        // The width is split into bins.size + 1 steps and each stem sits at bin.index × step, so
        // indices 1..n stay inside the view. For example, 9 bins on 200 dp give a step of 20 and a
        // stroke of 4 after clamping 12 to 1..4.
        val step = width / (spectrum.bins.size + 1)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = minOf(4f, maxOf(1f, step * 0.6f))
        spectrum.bins.forEach { bin ->
            val x = bin.index * step
            val length = if (maximum > 0) ((height - 12f) * (bin.amplitude / maximum)).toFloat() else 0f
            paint.color = if (bin.index == selected) highlight else accent
            canvas.drawLine(x, height - 6f, x, height - 6f - length, paint)
            if (bin.index == selected) {
                paint.style = Paint.Style.FILL
                canvas.drawCircle(x, height - 6f - length, 4f, paint)
                paint.style = Paint.Style.STROKE
            }
        }
        canvas.restore()
    }
}
