package at.melratec.pro

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// The steps the workshop job tests take through MainActivity.

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until the condition holds; the workshop works on background threads. */
internal fun until(what: String, condition: () -> Boolean) {
    repeat(600) {
        idle()
        if (condition()) return
        Thread.sleep(15)
    }
    fail(what)
}

internal fun View.tree(): Sequence<View> = sequence {
    yield(this@tree)
    if (this@tree is ViewGroup) repeat(childCount) { yieldAll(getChildAt(it).tree()) }
}

/** Starts the app, passes the onboarding and opens the workshop tab. */
internal fun start(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    if (activity.route.kind == "onboarding") tap(activity.window.decorView.findViewWithTag("onboarding_done"))
    tap(activity.window.decorView.findViewWithTag("tab_2"))
    assertEquals("workshop", activity.route.kind)
    return activity
}

internal fun tap(view: View) { assertTrue(view.performClick()); idle() }
internal fun MainActivity.tagged(tag: String): View = window.decorView.findViewWithTag(tag)
internal fun MainActivity.described(text: String): View = window.decorView.tree().first { it.contentDescription == text }
internal fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView
