/*
 * Shared top-level helpers for the Robolectric workshop tests. start brings MainActivity to the
 * workshop tab, tap and the tag or description lookups find and click views, and touch and drag
 * feed synthetic motion events to a CircuitCanvas. Each action ends by running the main looper,
 * and until repeats that idling while sleeping between rounds. This way each step sees the effects
 * of the last one, even when the work finished off the main thread.
 */
package at.melratec.pro

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// The steps the workshop tests take through MainActivity and the circuit canvas.

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until the condition holds; the workshop works on background threads. */
internal fun until(what: String, condition: () -> Boolean) {
    // At most 600 rounds with a 15 ms sleep each, about nine seconds of sleeping plus idling,
    // before the test fails with what.
    repeat(600) {
        idle()
        if (condition()) return
        Thread.sleep(15)
    }
    fail(what)
}

/**
 * A lazy pre-order walk: the view itself first, then each child's subtree in child order.
 */
internal fun View.tree(): Sequence<View> = sequence {
    yield(this@tree)
    if (this@tree is ViewGroup) repeat(childCount) { yieldAll(getChildAt(it).tree()) }
}

/** Starts the app, passes the onboarding and opens the workshop tab. */
internal fun start(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // A first launch lands on onboarding, which is completed here so the helper works whether or
    // not it shows.
    if (activity.route.kind == "onboarding") tap(activity.window.decorView.findViewWithTag("onboarding_done"))
    tap(activity.window.decorView.findViewWithTag("tab_2"))
    assertEquals("workshop", activity.route.kind)
    return activity
}

/**
 * performClick returns false when no click listener ran, which fails the test.
 */
internal fun tap(view: View) { assertTrue(view.performClick()); idle() }
internal fun MainActivity.tagged(tag: String): View = window.decorView.findViewWithTag(tag)
/**
 * first throws when no view carries the description, failing the test.
 */
internal fun MainActivity.described(text: String): View = window.decorView.tree().first { it.contentDescription == text }
internal fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

internal fun CircuitCanvas.touch(action: Int, point: CircuitPoint) {
    val time = SystemClock.uptimeMillis()
    // Down time and event time are the same instant, with no meta state.
    dispatchTouchEvent(MotionEvent.obtain(time, time, action, point.x.toFloat(), point.y.toFloat(), 0))
}

internal fun CircuitCanvas.drag(from: CircuitPoint, to: CircuitPoint) {
    touch(MotionEvent.ACTION_DOWN, from)
    // The midpoint move makes the gesture travel before it reaches the target.
    touch(MotionEvent.ACTION_MOVE, CircuitPoint((from.x + to.x) / 2, (from.y + to.y) / 2))
    touch(MotionEvent.ACTION_MOVE, to)
    touch(MotionEvent.ACTION_UP, to)
    idle()
}
