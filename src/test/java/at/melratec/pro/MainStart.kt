package at.melratec.pro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start command (not part of `mvn test`): launches MainActivity through the manifest and prints the
 * texts the screen shows; on a fresh install that is the onboarding, which it then finishes to show
 * Today. With -Drobolectric.graphicsMode=NATIVE it also writes the windows to target/screen.png and
 * target/screen-today.png; -Dscreen takes Robolectric qualifiers such as w411dp-h891dp-xxhdpi.
 */
@RunWith(RobolectricTestRunner::class)
class MainStart {
    @Test
    fun start() {
        System.getProperty("screen")?.takeIf { it.isNotBlank() }?.let { RuntimeEnvironment.setQualifiers(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        show(activity, "target/screen.png")
        // A fresh install starts with the onboarding; finishing it leads to Today.
        activity.window.decorView.findViewWithTag<View>("onboarding_done")?.let { done ->
            done.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            println("---")
            show(activity, "target/screen-today.png")
        }
    }

    private fun show(activity: MainActivity, png: String) {
        val window = activity.window.decorView
        println(visibleTexts(window).joinToString("\n"))
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(bitmap))
            File(png).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println(png)
        }
    }

    companion object {
        /** The texts of the shown text views, in the order of the view tree. */
        fun visibleTexts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
            view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
