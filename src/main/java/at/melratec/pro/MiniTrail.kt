/*
 * Draws a horizontal line of topic nodes across the view. Node style shows each topic's progress:
 * complete topics are filled dots, others are outlines, and begun-but-incomplete topics are drawn
 * larger.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** Pfadkarte: Knoten-Linie mit Fortschrittspunkten. */
class MiniTrail @JvmOverloads constructor(
    context: Context,
    private val topics: List<Topic> = emptyList(),
    private val state: LearningProgress = LearningProgress(),
    private val tint: Int = color(0xFFFFFF),
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (topics.isEmpty()) return
        val d = resources.displayMetrics.density
        val cy = height / 2f
        val inset = 6f * d
        // With a single topic the divisor is raised to 1, so its node sits at the left inset. For
        // example, width 200px at density 2 with 5 topics gives (200−24)/4 = 44px between nodes.
        val step = (width - 2 * inset) / (topics.size - 1).coerceAtLeast(1)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f * d
        // Keeps the tint's RGB and replaces its alpha with 0x66, giving a faded track.
        paint.color = (tint and 0x00FFFFFF) or 0x66000000
        canvas.drawLine(inset, cy, width - inset, cy, paint)
        topics.forEachIndexed { i, topic ->
            val x = inset + i * step
            // Completeness is checked twice per topic, once for fill and once for radius.
            paint.style = if (state.complete(topic)) Paint.Style.FILL else Paint.Style.STROKE
            paint.color = tint
            canvas.drawCircle(
                x, cy,
                if (state.begun(topic) && !state.complete(topic)) 5f * d else 3.5f * d,
                paint,
            )
        }
    }
}
