package at.melratec.pro

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Picks an image for the profile photo, then decodes and saves it off the main thread. The open
 * photo sheet redraws through refresh whenever busy or error changes.
 */
internal object ProfilePhotoFlow {
    const val REQUEST_PICK = 4704
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "Profilbild").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())

    var refresh: (() -> Unit)? = null
    var error: String? = null
    var busy = false
        private set

    fun pick(activity: MainActivity) {
        @Suppress("DEPRECATION")
        activity.startActivityForResult(
            Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"),
            REQUEST_PICK
        )
    }

    fun onResult(activity: MainActivity, request: Int, result: Int, data: Intent?): Boolean {
        if (request != REQUEST_PICK) return false
        val uri = data?.data
        if (result != Activity.RESULT_OK || uri == null) return true
        busy = true
        error = null
        refresh?.invoke()
        val context = activity.applicationContext
        val app = activity.application
        var target = activity
        val tracker = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, state: Bundle?) { if (a is MainActivity) target = a }
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        }
        app.registerActivityLifecycleCallbacks(tracker)
        worker.execute {
            val failure = try {
                ProfilePhotoStore.save(context, ProfilePhotoStore.decode(context, uri))
                null
            } catch (e: Exception) {
                "Bild konnte nicht gespeichert werden."
            }
            main.post {
                app.unregisterActivityLifecycleCallbacks(tracker)
                busy = false
                error = failure
                refresh?.invoke()
                if (failure == null) target.photoChanged()
            }
        }
        return true
    }
}
