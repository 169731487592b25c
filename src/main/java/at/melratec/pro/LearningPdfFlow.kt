/*
 * Holds PDF bytes in memory while the system document picker asks for a destination, then writes
 * them there. save stores the name, bytes and callback and launches ACTION_CREATE_DOCUMENT. The
 * activity must forward its result to onResult, which clears the stored state, writes on a single
 * daemon thread and posts the outcome message to the main thread. There, the message goes to the
 * callback, or to a toast when no callback is stored. Only one export is held at a time, so a
 * second save before the result replaces the first.
 */
package at.melratec.pro

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.util.concurrent.Executors

/** Writes bytes that were generated before the user selected a destination. */
internal object LearningPdfFlow {
    const val REQUEST_SAVE = 4703
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "Lernunterlagen sichern").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var pending: Pair<String, ByteArray>? = null
    @Volatile private var reply: ((String) -> Unit)? = null

    fun save(activity: Activity, name: String, bytes: ByteArray, done: (String) -> Unit) {
        pending = name to bytes
        reply = done
        @Suppress("DEPRECATION")
        activity.startActivityForResult(
            Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_TITLE, name),
            REQUEST_SAVE
        )
    }

    fun onResult(activity: Activity, request: Int, result: Int, data: Intent?): Boolean {
        if (request != REQUEST_SAVE) return false
        // Taking and clearing both fields first means a cancelled or repeated result can never
        // write stale bytes.
        val owned = pending
        val callback = reply
        pending = null
        reply = null
        val uri = data?.data
        // A cancelled picker still returns true, because the request code was this flow's and its
        // state is now consumed.
        if (result != Activity.RESULT_OK || uri == null || owned == null) return true
        val resolver = activity.contentResolver
        // The application context is captured for the toast because the activity may be gone when
        // the write finishes.
        val appContext = activity.applicationContext
        worker.execute {
            val message = try {
                // Mode "wt" truncates an existing file. A null stream throws at !! and ends up in
                // the failure message below.
                resolver.openOutputStream(uri, "wt")!!.use { output ->
                    output.write(owned.second)
                }
                "Lernunterlage als PDF gespeichert."
            } catch (error: Exception) {
                "Nicht gespeichert: ${error.message ?: "Die Datei konnte nicht geschrieben werden."}"
            }
            main.post {
                callback?.invoke(message)
                    ?: Toast.makeText(appContext, message, Toast.LENGTH_LONG).show()
            }
        }
        return true
    }
}
