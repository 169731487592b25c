package at.melratec.pro

import android.app.Activity
import android.content.Intent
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
        worker.execute {
            val failure = try {
                ProfilePhotoStore.save(context, ProfilePhotoStore.decode(context, uri))
                null
            } catch (e: Exception) {
                "Bild konnte nicht gespeichert werden."
            }
            main.post {
                busy = false
                error = failure
                refresh?.invoke()
                if (failure == null) activity.photoChanged()
            }
        }
        return true
    }
}
