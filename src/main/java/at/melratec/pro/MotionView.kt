/*
 * Base class for decorative views that redraw themselves roughly every 33 ms while running. onDraw
 * hands drawing to the subclass's paint and then schedules the next invalidate. Window visibility
 * and focus changes, plus the view becoming visible, call invalidate again, so a loop that stopped
 * can restart.
 */
package at.melratec.pro

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.view.View

@SuppressLint("ViewConstructor")
abstract class MotionView(context: Context) : View(context) {
    /**
     * 33 ms gives about 30 frames per second.
     */
    private val frameInterval = 33L

    /**
     * Accessibility services skip this view.
     */
    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

    internal open val animated: Boolean
        get() = true

    /**
     * Every condition must hold. If any one fails, no further frame is scheduled.
     */
    internal val running get() = animated && !DecorativeMotion.pausedForTests &&
        isAttachedToWindow && windowVisibility == VISIBLE && hasWindowFocus() &&
        ValueAnimator.areAnimatorsEnabled()

    /**
     * While not running, seconds is 0, so subclasses freeze at their starting pose.
     */
    protected val seconds get() = if (running) SystemClock.uptimeMillis() / 1_000.0 else 0.0

    protected val d get() = resources.displayMetrics.density

    protected abstract fun paint(canvas: Canvas)

    /**
     * Marked final so subclasses draw only through paint. With an uptime of 1010 ms, the delay is
     * 33 − 20 = 13, so the next frame lands at 1023.
     */
    final override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint(canvas)
        // Next frame is aligned to the frame interval tick
        if (running) postInvalidateDelayed(frameInterval - SystemClock.uptimeMillis() % frameInterval)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        invalidate()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        invalidate()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        // Only becoming visible triggers a redraw. Hiding needs none, because the running check
        // stops the loop anyway.
        if (isVisible) invalidate()
    }
}
