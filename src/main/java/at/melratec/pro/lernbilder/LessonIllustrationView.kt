package at.melratec.pro.lernbilder

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.view.View

/**
 * Ein Lernbild-Baustein: rendert die transferierte Szene direkt auf die View-Canvas und ist für die
 * Accessibility ausgeblendet. Der Painter lebt in der View (nicht static/shared).
 * Animationen systemweit aus → anhaltendes statisches Bild, ohne Tick.
 */
internal class LessonIllustrationView(
    context: Context,
    private val stage: LessonStage,
    private val drawing: StageDrawing,
    private val localIndex: Int,
    val index: Int,
    private val clock: LessonIllustrationClock,
) : View(context) {

    private val painter = StagePainter()
    private var visible = false
    private var ticking = false
    private var lastTime = -1.0
    private val tick = Runnable { invalidate() }

    init {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val capped = (400f * resources.displayMetrics.density).toInt()
        // An UNSPECIFIED width has no usable size, so the 400 dp cap is used. The height keeps the
        // 400×420 ratio, e.g. 300 px wide gives 315 px high.
        val side = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) capped else minOf(width, capped)
        setMeasuredDimension(side, side * 420 / 400)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        clock.attach(this)
        update()
    }

    override fun onDetachedFromWindow() {
        clock.detach(this)
        removeCallbacks(tick)
        // Resetting this lets update after a re-attach see a change and restart the tick loop.
        ticking = false
        super.onDetachedFromWindow()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        visible = isVisible
        update()
    }

    /** Animiert genau dann, wenn der Baustein sichtbar, aktiv und die Animation nicht ausgeschaltet ist. */
    internal fun update() {
        val animate = visible && isAttachedToWindow && clock.active == index && stage.ticking &&
            !stage.staticDiagram && animationsOn()
        // If the state is unchanged, a still view gets one redraw for its static frame. A ticking
        // view is already redrawn by its tick loop.
        if (animate == ticking) {
            if (!animate) invalidate()
            return
        }
        ticking = animate
        if (!animate) removeCallbacks(tick)
        invalidate()
    }

    /** Dauerskala der Animationen: 0 = systemweit aus → anhaltendes statisches Bild. */
    private fun animationsOn(): Boolean = ValueAnimator.areAnimatorsEnabled()

    override fun onDraw(canvas: Canvas) {
        val animate = stage.ticking && !stage.staticDiagram && animationsOn()
        val now = SystemClock.uptimeMillis()
        // The time is frozen at the last ticked frame. The first draw always records one value
        // relative to when the clock was opened.
        if (ticking || lastTime < 0.0) lastTime = (now - clock.opened) / 1000.0

        LessonIllustrations.draw(canvas, painter, stage, localIndex.toDouble(), width.toFloat(),
            if (animate) lastTime else 0.0)
        if (ticking) {
            // Removing first keeps at most one pending tick, even when onDraw runs more than once
            // per frame.
            removeCallbacks(tick)
            postOnAnimationDelayed(tick, FRAME_DELAY_MS)
        }
    }

    private companion object {
        // Abstand zwischen zwei Animationsframes in ms.
        const val FRAME_DELAY_MS = 25L
    }
}
