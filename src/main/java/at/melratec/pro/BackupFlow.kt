/*
 * Keeps the backup page's state in plain fields that the page reads when it draws. Export encodes
 * the backup at once and parks the bytes in pending. The picker's answer then arrives in onResult.
 * Writing the file, or reading a chosen one, runs on the worker thread, and the outcome is posted
 * back through the main handler before any field changes. A read file and showPrevious both end in
 * show, which fills preview; apply then imports it. Every action ends in refresh.
 */
package at.melratec.pro

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.time.LocalDate
import java.util.concurrent.Executors

/**
 * The backup page's state and actions: exports the learning state through a create-document
 * picker, reads a chosen file into a preview and applies it, or restores the state that the last
 * import replaced. Files are read and written off the main thread.
 */
internal object BackupFlow {
    /**
     * onResult handles only these two codes and returns false for any other, so the caller can
     * handle it.
     */
    const val REQUEST_EXPORT = 4705
    const val REQUEST_CHOOSE = 4706
    /**
     * One daemon thread runs reads and writes one after another off the main thread, and it does
     * not keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "Lernstand sichern").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())

    /** The backup shown for confirmation; restoring tells whether it is the state before the last import. */
    var preview: BackupPreview? = null
    var restoring = false
    var message: String? = null
    var error: String? = null
    /**
     * Holds the encoded bytes while the export picker is open. onResult clears them for either
     * request code, so they are written at most once.
     */
    @Volatile private var pending: ByteArray? = null

    fun open(activity: MainActivity) {
        preview = null
        restoring = false
        message = null
        error = null
        activity.navigate(MainActivity.Route("backup"))
    }

    /**
     * Encoding happens before the picker opens, so a backup that fails shows its error and no
     * picker appears.
     */
    fun export(activity: MainActivity) {
        message = null
        error = null
        try {
            pending = activity.store.backup(System.currentTimeMillis()).encoded(activity.catalog)
        } catch (e: LearningBackupException) {
            error = e.error.message
            refresh(activity)
            return
        }
        @Suppress("DEPRECATION")
        activity.startActivityForResult(
            Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, "MelraTec-Lernstand-${LocalDate.now()}.json"),
            REQUEST_EXPORT
        )
    }

    fun choose(activity: MainActivity) {
        @Suppress("DEPRECATION")
        activity.startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
            REQUEST_CHOOSE
        )
    }

    fun showPrevious(activity: MainActivity) {
        show(activity, true) { activity.store.previousImport().preview(activity.catalog) }
    }

    /**
     * With no preview there is nothing to apply. If the import fails, preview and restoring stay
     * set, so the same backup can be applied again.
     */
    fun apply(activity: MainActivity) {
        val chosen = preview ?: return
        try {
            activity.store.importBackup(chosen.backup, System.currentTimeMillis())
            message = if (restoring) "Der vorherige Lernstand ist wiederhergestellt." else "Der Lernstand aus der Sicherung ist übernommen."
            error = null
            preview = null
            restoring = false
        } catch (e: LearningBackupException) {
            error = e.error.message
        }
        refresh(activity)
    }

    fun discard(activity: MainActivity) {
        preview = null
        restoring = false
        refresh(activity)
    }

    fun onResult(activity: MainActivity, request: Int, result: Int, data: Intent?): Boolean {
        if (request != REQUEST_EXPORT && request != REQUEST_CHOOSE) return false
        val bytes = pending
        pending = null
        val uri = data?.data
        // A cancelled picker still counts as handled; pending was already dropped above.
        if (result != Activity.RESULT_OK || uri == null) return true
        val resolver = activity.contentResolver
        if (request == REQUEST_EXPORT) {
            if (bytes == null) return true
            worker.execute {
                val failure = try {
                    // Mode "wt" truncates the file, so an older and longer content leaves no tail.
                    // A null stream throws and lands in the catch, whose fallback text covers
                    // exceptions that have no message.
                    resolver.openOutputStream(uri, "wt")!!.use { it.write(bytes) }
                    null
                } catch (e: Exception) {
                    "Nicht gesichert: ${e.message ?: "Die Datei konnte nicht geschrieben werden."}"
                }
                main.post {
                    message = if (failure == null) "Lernstand gesichert." else null
                    error = failure
                    refresh(activity)
                }
            }
        } else {
            val catalog = activity.catalog
            worker.execute {
                // A read failure is kept in the Result and thrown only inside show as UNREADABLE.
                // It then takes the same error path as a file that fails to decode.
                val read = runCatching { resolver.openInputStream(uri)!!.use { it.readBytes() } }
                main.post {
                    show(activity, false) {
                        LearningBackup.decode(read.getOrElse { throw LearningBackupException(BackupError.UNREADABLE) }, catalog).preview(catalog)
                    }
                }
            }
        }
        return true
    }

    /**
     * load runs inside the try, so its LearningBackupException clears the preview and shows the
     * message. restoring changes only on success.
     */
    private fun show(activity: MainActivity, previous: Boolean, load: () -> BackupPreview) {
        message = null
        try {
            preview = load()
            restoring = previous
            error = null
        } catch (e: LearningBackupException) {
            preview = null
            error = e.error.message
        }
        refresh(activity)
    }

    /**
     * Results that arrive after the user has left the backup page change only the fields.
     */
    private fun refresh(activity: MainActivity) {
        if (activity.route.kind == "backup") {
            activity.capture()
            activity.render()
        }
    }
}
