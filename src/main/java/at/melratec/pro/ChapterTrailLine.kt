/*
 * Draws a zigzag trail linking count nodes stacked one per row, with odd-indexed nodes at the
 * right edge and even ones at the left. onSizeChanged rebuilds one rounded elbow path per
 * neighbouring pair. paint strokes every path on each frame: lit segments get a glow, a core and a
 * moving dash picked by elapsed seconds, the others get a static dotted line, and the current node
 * gets a ring that expands and fades.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path

/**
 * A trail connecting all chapter nodes, with flowing connectors on lit
 * segments and a breathing outline around the current step.
 */
internal class ChapterTrailLine(
    context: Context,
    private val count: Int,
    private val lit: Set<Int>,
    private val current: Int?,
    private val rowHeight: Float,
    private val node: Float,
    private val tint: Int,
    private val dark: Boolean,
) : MotionView(context) {
    /**
     * There is one path per gap between neighbours, so zero or one node gives no segments; the
     * coerce keeps the list size from going negative.
     */
    private val segments = List((count - 1).coerceAtLeast(0)) { Path() }
    /**
     * Only the flowing dash on lit segments and the current ring depend on time, so with neither
     * there is nothing to animate.
     */
    override val animated: Boolean get() = lit.isNotEmpty() || current != null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val period = 13f * d
    /**
     * These are 26 prebuilt effects whose phases step evenly through one period, so paint picks
     * one by time instead of building a new effect on every frame.
     */
    private val flow = List(26) { index ->
        DashPathEffect(floatArrayOf(1f * d, 12f * d), index * period / 26f)
    }
    private val waiting = DashPathEffect(floatArrayOf(3f * d, 8f * d), 0f)

    /**
     * Example: with node 40, index 2 centres at x 20 and index 3 at width minus 20.
     */
    private fun centerX(index: Int) = if (index % 2 == 1) width - node / 2f else node / 2f
    private fun centerY(index: Int) = rowHeight * (index + 0.5f)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val radius = 16f * d
        segments.forEachIndexed { index, path ->
            val ax = centerX(index)
            val ay = centerY(index)
            val bx = centerX(index + 1)
            val by = centerY(index + 1)
            // Each segment drops from a, curves at the midpoint height ty with a 16d radius, runs
            // across, then curves down into b; direction mirrors the curves when b lies left of a.
            val ty = (ay + by) / 2f
            val direction = if (bx > ax) 1f else -1f
            path.reset()
            path.moveTo(ax, ay)
            path.lineTo(ax, ty - radius)
            path.quadTo(ax, ty, ax + direction * radius, ty)
            path.lineTo(bx - direction * radius, ty)
            path.quadTo(bx, ty, bx, ty + radius)
            path.lineTo(bx, by)
        }
    }

    override fun paint(canvas: Canvas) {
        val time = seconds
        // The second modulo keeps the phase in [0, period), because Kotlin's % keeps the sign of
        // the negated time. The dash advances 26d per second, so one 13d period takes half a
        // second.
        val dashPhase = ((-(time * 26.0 * d) % period) + period) % period
        // Maps the phase to one of the 26 effects; the clamp covers rounding at the top end.
        val phaseIndex = (dashPhase / period * 26.0).toInt().coerceIn(0, 25)
        // breath runs from 0 to 1 every 1.8 seconds, widening the ring by up to 35% while its
        // alpha falls to zero.
        val breath = ((time % 1.8) / 1.8).toFloat()
        segments.forEachIndexed { index, path ->
            paint.pathEffect = null
            paint.strokeWidth = 10f * d
            paint.color = LearnPalette.alpha(tint, if (dark) .15f else .12f)
            canvas.drawPath(path, paint)
            if (index in lit) {
                // Lit segment: soft glow, solid core and a flowing white dash on top.
                paint.strokeWidth = 8f * d
                paint.color = LearnPalette.alpha(tint, .30f)
                canvas.drawPath(path, paint)
                paint.strokeWidth = 4f * d
                paint.color = tint
                canvas.drawPath(path, paint)
                paint.pathEffect = flow[phaseIndex]
                paint.strokeWidth = 2.5f * d
                paint.color = LearnPalette.alpha(color(0xffffff), .90f)
                canvas.drawPath(path, paint)
            } else {
                paint.pathEffect = waiting
                paint.strokeWidth = 2f * d
                paint.color = LearnPalette.alpha(tint, .50f)
                canvas.drawPath(path, paint)
            }
        }
        // Cleared so the current ring is drawn solid, not dashed.
        paint.pathEffect = null
        current?.let { index ->
            paint.strokeWidth = 2f * d
            paint.color = LearnPalette.alpha(tint, .80f * (1f - breath))
            canvas.drawCircle(centerX(index), centerY(index), node / 2f * (1f + .35f * breath) - d, paint)
        }
    }
}
