/*
 * Draws the live oscilloscope view, with one colored polyline for each scope-kind part of the
 * snapshot over a five-column grid and a zero line. Setting snapshot, changing valid or resizing
 * the view calls prepare. prepare chooses where samples come from, works out the shared time
 * window and value range, and rebuilds the cached paths, caption, zero line and accessibility
 * text. onDraw only strokes what prepare left behind. All geometry is in dp, and the canvas is
 * scaled by density when drawing.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.View
import at.melratec.rechenkern.WBKind
import at.melratec.rechenkern.WBNumberFormat
import at.melratec.rechenkern.WBScopeAcquisitionSnapshot

/** Native, allocation-light time plot with a 1dp grid. */
class ScopePlot(context: Context) : View(context) {
    private val theme = Design(context)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    /**
     * Holds one reused Path per trace, in the same order as the label-sorted traces in prepare.
     * Each path takes its color from colors by that index, cycling after three.
     */
    private val paths = mutableListOf<Path>()
    private val colors = intArrayOf(theme.accent, theme.amber, color(0x4CD487))
    private var zeroY = 0f
    private var caption = "Noch keine Messpunkte"

    var snapshot: WorkshopSnapshot? = null
        set(value) { field = value; prepare(); invalidate() }

    var valid: Boolean = true
        set(value) { if (field != value) { field = value; prepare(); invalidate() } }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = prepare()

    private fun prepare() {
        val snapshot = snapshot
        val traces = snapshot?.document?.parts.orEmpty()
            .filter { it.kind == WBKind.scope }
            .sortedBy { it.label }
        while (paths.size < traces.size) paths += Path()
        while (paths.size > traces.size) paths.removeAt(paths.lastIndex)
        // An enabled acquisition supplies the captured representation and its window end.
        // Otherwise samples come from the snapshot's live traces and the end from the frame time,
        // or 0 when neither exists.
        val accepted = snapshot?.acquisition?.takeIf { it.isEnabled }
        val representation = accepted?.snapshot
        val latest = representation?.window?.end ?: snapshot?.frame?.time ?: 0.0
        var rawEarliest = latest
        var minValue = Double.POSITIVE_INFINITY
        var maxValue = Double.NEGATIVE_INFINITY
        var samples = 0
        // When the view is not valid this loop is skipped, so samples stays 0 and the axis falls
        // back to 0..1.1.
        if (valid) for (part in traces) {
            val series = series(accepted, representation, snapshot, part.id)
            series.firstOrNull()?.let { rawEarliest = minOf(rawEarliest, it.time) }
            series.forEach {
                maxValue = maxOf(maxValue, it.value)
                minValue = minOf(minValue, it.value)
                samples += 1
            }
        }
        // Without a representation window, the duration is the span from the earliest sample to
        // latest, capped at 5 s. It is floored at 1e-9 so the x mapping never divides by zero. For
        // example, latest 12 and earliest 4 give 5.
        val duration = representation?.window?.duration ?: minOf(5.0, maxOf(1e-9, latest - rawEarliest))
        var maximum = maxOf(1.0, (if (samples == 0) 1.0 else maxValue) * 1.1)
        val minimum = minOf(0.0, (if (samples == 0) 0.0 else minValue) * 1.1)
        // Both ends get 10% headroom and always include 0, and a negative minimum makes the axis
        // symmetric. For example, values from -2 to 1 give minimum -2.2 and maximum 2.2, which
        // centres the zero line.
        if (minimum < 0) maximum = maxOf(maximum, -minimum)
        val axisMinimum = if (minimum < 0) -maximum else 0.0
        caption = when {
            !valid -> "Kein gültiger Verlauf"
            samples == 0 -> "Noch keine Messpunkte"
            else -> "${WBNumberFormat.value(maximum, "V")} oben · ${WBNumberFormat.value(duration, "s")}"
        }
        // Before layout the width is 0, so every x collapses to 0 until onSizeChanged runs prepare
        // again.
        val w = width / density
        val h = height / density
        zeroY = yOf(h, axisMinimum, maximum, 0.0)
        traces.forEachIndexed { index, part ->
            val path = paths[index]
            path.rewind()
            val series = if (valid) series(accepted, representation, snapshot, part.id) else emptyList()
            if (series.size > 1) {
                series.forEachIndexed { sampleIndex, sample ->
                    val y = yOf(h, axisMinimum, maximum, sample.value)
                    // A sample whose y equals the y of both neighbours lies inside a flat run and
                    // is skipped. The first and last samples are always kept, so the path always
                    // starts with moveTo.
                    val redundant = sampleIndex > 0 && sampleIndex < series.lastIndex
                        && y == yOf(h, axisMinimum, maximum, series[sampleIndex - 1].value)
                        && y == yOf(h, axisMinimum, maximum, series[sampleIndex + 1].value)
                    if (!redundant) {
                        // Maps the window [latest − duration, latest] onto 0..w. Earlier samples
                        // get a negative x and are hidden by the clip in onDraw.
                        val x = (w * (sample.time - (latest - duration)) / duration).toFloat()
                        if (sampleIndex == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }
                }
            }
        }
        // Builds the spoken summary from the caption and each trace's label with its meter
        // reading, using a dash when the reading is null.
        val description = "Oszilloskop. $caption. " + traces.joinToString { part ->
            "${part.label} ${snapshot?.meter(part) ?: "—"}"
        }
        if (contentDescription != description) contentDescription = description
    }

    private fun series(
        accepted: ScopeAcquisitionView?,
        representation: WBScopeAcquisitionSnapshot?,
        frameSnapshot: WorkshopSnapshot?,
        id: String,
    ) = if (accepted != null) representation?.traces?.firstOrNull { it.id == id }?.samples ?: emptyList()
    else frameSnapshot?.traces?.get(id) ?: emptyList()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        canvas.scale(density, density)
        val w = width / density
        val h = height / density
        paint.color = theme.muted
        paint.style = Paint.Style.FILL
        paint.typeface = Typeface.DEFAULT
        paint.textSize = 11f
        canvas.drawText(caption, 8f, 14f, paint)
        paint.color = canvasColor(theme)
        // The plot area starts 24 dp down, below the caption baseline at 14 dp.
        canvas.drawRoundRect(0f, 24f, w, h, 8f, 8f, paint)
        paint.color = color(if (theme.dark) 0x253044 else 0xD5DBE6)
        paint.strokeWidth = 1f
        for (i in 1..4) {
            val x = i * w / 5f
            canvas.drawLine(x, 24f, x, h, paint)
        }
        canvas.drawLine(0f, zeroY, w, zeroY, paint)
        canvas.save()
        // Clipping to the plot area keeps the strokes off the caption band.
        canvas.clipRect(0f, 24f, w, h)
        paths.forEachIndexed { index, path ->
            paint.color = colors[index % colors.size]
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f
            paint.strokeJoin = Paint.Join.ROUND
            canvas.drawPath(path, paint)
        }
        canvas.restore()
        canvas.restore()
    }

    /**
     * Maps minimum to height − 6 and maximum to 30 dp. For example, with height 130 and range
     * 0..2, the value 1 gives 124 − 94·0.5 = 77.
     */
    private fun yOf(height: Float, minimum: Double, maximum: Double, value: Double) =
        (height - 6f - (height - 36f) * (value - minimum) / (maximum - minimum)).toFloat()
}
