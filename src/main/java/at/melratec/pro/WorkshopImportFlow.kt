/*
 * Runs the import sheet for a user-chosen or incoming file. A read passes the file bytes to
 * WorkshopTransfer.prepare inside workspace.submit, shows a checked summary with a confirm button,
 * and on confirmation saves the prepared document and offers to open it. The `busy` flag spans
 * each submit until its callback, so read and save both return early while a job is pending, and
 * setBusy greys out the choose button. The companion's `current` remembers the shown flow so that
 * a URI arriving for the same activity reuses it rather than opening a second sheet.
 */
package at.melratec.pro

import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import java.io.IOException

class WorkshopImportFlow(
    private val activity: Activity,
    private val workspace: WorkshopWorkspace,
    private val open: (String) -> Unit
) {
    private val ui = WorkshopUI(activity)
    /**
     * Shows either the progress message in the muted color or an error in the danger color;
     * setBusy uses that color to tell which one it holds.
     */
    private val status = ui.text("", 15, color = ui.theme.muted).also {
        it.visibility = View.GONE
        it.tag = "import_status"
    }
    /**
     * Rebuilt from scratch by every showPrepared call, so retries never stack duplicate summaries.
     */
    private val checked = ui.column().also {
        it.visibility = View.GONE
        it.tag = "import_checked"
    }
    private val result = ui.column().also { it.visibility = View.GONE }
    private val choose = ui.button("Datei auswählen") { WorkshopExport.pickImport(activity) }.also {
        it.tag = "import_choose"
    }
    /**
     * Set by setBusy(true) before each submit and cleared first thing in its callback.
     */
    private var busy = false
    private var sheet: WorkshopSheet? = null

    fun show(): WorkshopImportFlow {
        val content = ui.column(20)
        content.addView(ui.text("Wähle eine MelraTec-Datei (.empworkbench oder .json). Die Quelle bleibt unverändert; erst nach deiner Bestätigung entsteht eine eigene Kopie.", 16))
        content.addView(choose, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = ui.dp(12) })
        content.addView(status)
        content.addView(checked)
        content.addView(result)
        val sheet = WorkshopSheet(ui, "Schaltung importieren", content, null).show()
        // Forget this flow once its sheet is closed, unless another flow took over.
        sheet.onDismiss {
            // Only cleared if it still points here, so a newer flow registered in the meantime is
            // not forgotten.
            if (current === this) current = null
        }
        this.sheet = sheet
        // Set after show so that received() can route later URIs into this sheet.
        current = this
        return this
    }

    fun read(load: () -> ByteArray) {
        if (busy) return
        setBusy(true)
        // Hides the previous summary and result so that a stale confirm button cannot save an
        // earlier file while the new one is checked.
        checked.visibility = View.GONE
        result.visibility = View.GONE
        workspace.submit(
            {
                // The load lambda runs here inside the submitted block, so opening and reading the
                // stream happens there and not in the caller of read.
                WorkshopTransfer.prepare(load())
            },
            { outcome ->
                setBusy(false)
                outcome.onSuccess { showPrepared(it, false) }
                outcome.onFailure(::failure)
            }
        )
    }

    /**
     * A null stream from openInputStream becomes the "unreadable" transfer error; `use` closes the
     * stream after WorkshopTransfer.read returns.
     */
    private fun receive(uri: Uri) = read {
        activity.contentResolver.openInputStream(uri)?.use(WorkshopTransfer::read)
            ?: throw WorkshopTransferError("unreadable")
    }

    /**
     * `retry` only changes the button label; the same prepared object is saved again on confirm.
     */
    private fun showPrepared(prepared: PreparedWorkshopImport, retry: Boolean) {
        checked.removeAllViews()
        checked.visibility = View.VISIBLE
        checked.addView(ui.text("GEPRÜFTE DATEI", 12, bold = true, color = ui.theme.muted).apply {
            setPadding(0, ui.dp(16), 0, 0)
        })
        checked.addView(ui.text(prepared.document.title, 18, bold = true).apply {
            tag = "import_title"
        })
        checked.addView(ui.text(
            "${prepared.document.parts.size} Bauteile · ${prepared.document.wires.size} Leitungen · Dokumentversion ${prepared.sourceSchema}",
            15
        ))
        prepared.migrationNotice?.let {
            checked.addView(ui.text(it, 14, color = ui.theme.muted).apply {
                tag = "import_migration"
            })
        }
        checked.addView(ui.primaryButton(if (retry) "Import erneut versuchen" else "Als Kopie importieren") {
            save(prepared)
        }.also {
            it.tag = "import_confirm"
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = ui.dp(8) })
    }

    private fun save(prepared: PreparedWorkshopImport) {
        if (busy) return
        setBusy(true)
        workspace.submit(
            {
                workspace.projects.save(prepared.document)
                // The id is returned from the block so the success callback can open exactly the
                // saved document.
                prepared.document.id
            },
            { outcome ->
                setBusy(false)
                outcome.onSuccess { id ->
                    checked.visibility = View.GONE
                    result.removeAllViews()
                    result.visibility = View.VISIBLE
                    result.addView(ui.text("„${prepared.document.title}“ wurde als eigene Schaltung gespeichert. Du findest sie unter „Meine Schaltungen“.", 16).apply {
                        tag = "import_result"
                        setPadding(0, ui.dp(16), 0, ui.dp(8))
                    })
                    result.addView(ui.primaryButton("Schaltung öffnen") {
                        // Dismisses the sheet before navigating, which also clears `current`
                        // through the onDismiss handler.
                        sheet?.dismiss()
                        open(id)
                    }.also {
                        it.tag = "import_open"
                    })
                }
                outcome.onFailure {
                    failure(it)
                    // After a failed save the summary is rebuilt with the retry label, while the
                    // error stays visible in the status line.
                    showPrepared(prepared, retry = true)
                }
            }
        )
    }

    private fun setBusy(value: Boolean) {
        busy = value
        choose.isEnabled = !value
        choose.alpha = if (value) .5f else 1f
        if (value) {
            // Setting the muted color here overwrites any earlier error, so each new read or save
            // starts from a clean status.
            status.text = "Datei wird geprüft oder gespeichert …"
            status.setTextColor(ui.theme.muted)
            status.visibility = View.VISIBLE
        } else if (status.currentTextColor == ui.theme.muted) {
            // Only the progress message is hidden; an error message stays visible.
            status.visibility = View.GONE
        }
    }

    /**
     * Transfer errors keep their own message, IO and security failures are reported as the
     * "unreadable" transfer error, and everything else goes through WorkbenchStorage.describe.
     */
    private fun failure(error: Throwable) {
        status.text = when (error) {
            is WorkshopTransferError -> error.message
            is IOException, is SecurityException -> WorkshopTransferError("unreadable").message
            else -> WorkbenchStorage.describe(error)
        }
        status.setTextColor(ui.danger)
        status.visibility = View.VISIBLE
    }

    companion object {
        /**
         * Volatile so a write from one thread is seen by reads on another.
         */
        @Volatile var current: WorkshopImportFlow? = null

        /**
         * Reuses the current flow only if it belongs to this same activity; otherwise a new flow
         * is built on the app's workshop workspace, with an open callback that navigates to the
         * editor route when the activity is a MainActivity, and shown before receiving the URI.
         */
        fun received(activity: Activity, uri: Uri) {
            (current?.takeIf { it.activity === activity }
                ?: WorkshopImportFlow(activity, (activity.application as LearningApp).workshop) { id ->
                    (activity as? MainActivity)?.navigate(
                        MainActivity.Route("editor", id)
                    )
                }.show()
            ).receive(uri)
        }
    }
}
