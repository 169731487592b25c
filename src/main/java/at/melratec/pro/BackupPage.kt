/*
 * Builds the backup and reset parts of the settings UI as extension functions on MainActivity.
 * dataActions supplies the entry rows. backupPage turns BackupFlow's current preview, message and
 * error into a list of view-building lambdas for pageList. resetSheet and appResetSheet confirm
 * destructive actions and report failures inside the still-open sheet. After a progress reset,
 * attachUndoBar offers an undo row until store.resetUndoDeadline passes.
 */
package at.melratec.pro

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.time.Instant

/**
 * Builds a tappable row for an action. The title takes all remaining width through weight 1, so
 * the whole row is the touch target that pressable wires to the action, with the title passed as
 * its label.
 */
private fun MainActivity.actionRow(title: String, tint: Int, action: () -> Unit): View =
    row().also { row ->
        row.setPadding(dp(16), dp(6), dp(16), dp(6)); row.minimumHeight = dp(52)
        row.addView(text(title, 17f, tint), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        pressable(row, title, action)
    }

private fun MainActivity.footnote(value: String): TextView = text(value, 13f, theme.muted)

/**
 * Builds a two-column summary line with the title on the left and the muted value aligned to the
 * end. The row is marked important for accessibility and given the combined description, e.g.
 * "Punkte: 120 XP", so a screen reader reads the pair as one item.
 */
private fun MainActivity.labeled(title: String, value: String): View =
    row().also { line ->
        line.minimumHeight = dp(44)
        line.addView(text(title, 17f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        line.addView(text(value, 17f, theme.muted).also { it.gravity = Gravity.END })
        line.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        line.contentDescription = "$title: $value"
    }

/**
 * Supplies three entries to linkList. The full app reset row is wrapped in a column together with
 * its footnote, so the explanation stays attached to that entry rather than becoming a separate
 * list item.
 */
fun MainActivity.dataActions(): View {
    val items = mutableListOf<View>()
    items += actionRow("Lernstand sichern oder einlesen", theme.accent) { BackupFlow.open(this) }
    items += actionRow("Lernstand zurücksetzen", dangerColor()) { resetSheet() }

    items += column().also { stack ->
        stack.addView(actionRow("App vollständig zurücksetzen", dangerColor()) { appResetSheet() })
        // The 16dp horizontal padding matches actionRow's inset, so the footnote lines up under
        // the row title.
        stack.addView(footnote("Beginnt wieder mit der Einrichtung – zum Prüfen wie nach einer Neuinstallation.")
            .also { it.setPadding(dp(16), 0, dp(16), dp(12)) })
    }
    return linkList(items)
}

/**
 * Builds the page from BackupFlow state read during this call. The preview, result and error
 * sections appear only if they are set at that moment.
 */
fun MainActivity.backupPage() {
    // Read once, so the null check and the preview section below use the same preview object.
    val backupPreview = BackupFlow.preview
    val content = mutableListOf<() -> View>().apply {
    add {
        column(20).also { page ->
            row().also { header ->
                header.addView(roundIconButton("back", "Zurück zu den Einstellungen") { back() })
                header.addView(text("Lernstand sichern", 22f, bold = true).also { it.setPadding(dp(12), 0, 0, 0) },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                page.addView(header)
            }
        }
    }
    add { sectionLabel("DEINE LERNSTANDSICHERUNG") }
    add {
        card().also { exportCard ->
            exportCard.addView(text(
                "Sichert dein Lernprofil, Schritte, Fragen, Punkte, Lesepositionen und Übungsstand in einer Datei.",
                17f
            ))
            exportCard.addView(footnote(
                "Profilfoto, Einstellungen und Schaltungsdateien sind nicht enthalten. Schaltungen exportierst du in der Werkstatt."
            ))
            exportCard.addView(button("Lernstand in Dateien sichern") { BackupFlow.export(this@backupPage) }
                .also { it.contentDescription = "Lernstand in Dateien sichern" })
            exportCard.addView(footnote(
                "Du bestimmst den Speicherort. Bei Auswahl eines Cloud-Ordners übernimmt der gewählte Dateidienst die Übertragung."
            ))
        }
    }

    add { sectionLabel("LERNSTAND EINLESEN") }
    add {
        card().also { importCard ->
            importCard.addView(button("Sicherungsdatei auswählen") { BackupFlow.choose(this@backupPage) }
                .also { it.contentDescription = "Sicherungsdatei auswählen" })
            importCard.addView(footnote(
                "Zuerst siehst du eine Vorschau. Erst nach deiner Bestätigung wird der aktuelle Lernstand ersetzt. Sein bisheriger Stand wird davor auf diesem Gerät gesichert."
            ))
            // The button for the pre-import state is added only when the store reports that such a
            // local backup exists.
            if (store.importBackupAvailable) {
                importCard.addView(textButton("Stand vor letztem Import ansehen", theme.accent) {
                    BackupFlow.showPrevious(this@backupPage)
                }.also { it.contentDescription = "Stand vor letztem Import ansehen" })
            }
        }
    }
    }

    // With no preview, orEmpty adds nothing. Otherwise it adds two builders: a section label and
    // the preview card. BackupFlow.restoring switches both the label and the apply button between
    // restoring the earlier state and importing a file.
    content += backupPreview?.let { preview ->
        val progress = preview.backup.state
        listOf<() -> View>(
            { sectionLabel(if (BackupFlow.restoring) "VORHERIGEN STAND WIEDERHERSTELLEN" else "VORSCHAU DER SICHERUNG") },
            {
                card().also { previewCard ->
                    previewCard.addView(labeled("Gesichert", preview.createdLabel))
                    previewCard.addView(labeled("Lernland", progress.profile.countryTitle))
                    previewCard.addView(labeled("Begonnene Themenstände", preview.topicCount.toString()))
                    previewCard.addView(labeled("Richtige aktuelle Fragen", preview.passedQuestionCount.toString()))
                    previewCard.addView(labeled("Punkte", "${preview.xp} XP"))
                    previewCard.addView(labeled("Erfasste Übungsfragen", preview.trainingCount.toString()))
                    // These notes appear only for counts above zero, so a backup from the current
                    // content revision shows none of them.
                    if (preview.archivedRevisionCount > 0) previewCard.addView(text(
                        "${preview.archivedRevisionCount} ältere Themenstände passen nicht zur aktuellen Inhaltsfassung. Sie bleiben als frühere Stände erhalten und werden nicht auf neue Fragen umgedeutet.",
                        15f
                    ))
                    if (preview.archivedTrainingQuestionCount > 0) previewCard.addView(text(
                        "${preview.archivedTrainingQuestionCount} Übungsfragen stammen aus einer älteren Fassung. Ihre Ergebnisse bleiben archiviert; die aktuelle Fassung wird neu geübt.",
                        15f
                    ))
                    // The device's current XP is shown next to the backup's XP so the user can
                    // compare the two. For example, 300 here and 120 in the file leaves 120 after
                    // applying, because values are replaced and not added.
                    val currentXp = state.xp(catalog)
                    previewCard.addView(text(
                        "Aktuell auf diesem Gerät: $currentXp XP. Die Daten werden ersetzt, nicht zusammengezählt.",
                        15f
                    ).also { it.tag = "learning-backup-preview" })
                    val applyTitle = if (BackupFlow.restoring) {
                        "Vorherigen Stand wiederherstellen"
                    } else {
                        "Diesen Lernstand übernehmen"
                    }
                    previewCard.addView(textButton(applyTitle, dangerColor()) {
                        BackupFlow.apply(this)
                    }.also { it.contentDescription = applyTitle })
                    previewCard.addView(textButton("Vorschau verwerfen", theme.accent) {
                        BackupFlow.discard(this)
                    }.also { it.contentDescription = "Vorschau verwerfen" })
                }
            },
        )
    }.orEmpty()
    // The message and the error are each added as their own card, so both can show at once. The
    // polite live region lets screen readers announce the text when it appears.
    BackupFlow.message?.let { message -> content += {
        card().also { result ->
            result.addView(text(message, 15f).also {
                it.tag = "learning-backup-result"
                it.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            })
        }
    } }
    BackupFlow.error?.let { error -> content += {
        card().also { errorCard ->
            errorCard.addView(text(error, 15f, dangerColor()).also {
                it.tag = "learning-backup-error"
                it.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            })
        }
    } }
    pageList(content)
}

/**
 * Creates an error line that stays GONE until show fills it in and makes it visible. The sheet
 * keeps no space for it while it is empty.
 */
private fun MainActivity.sheetProblem(): TextView =
    text("", 15f, dangerColor()).also {
        it.visibility = View.GONE
        it.tag = "sheet-problem"
        it.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

private fun TextView.show(message: String) {
    text = message
    visibility = View.VISIBLE
}

fun MainActivity.resetSheet() {
    showSheet("Lernstand löschen?") { sheet ->
        column(20).also { content ->
            content.addView(text("Lernstand löschen?", 22f, bold = true))
            content.addView(
                text(
                    "Bearbeitete Schritte, richtige Fragen, geschaffte Werkstattaufgaben, daraus erhaltene Punkte und laufende Einheiten werden gelöscht. Lernprofil, Profilbild und gespeicherte Schaltungen bleiben erhalten.",
                    17f
                )
            )
            content.addView(
                text(
                    "Vorher wird eine lokale Sicherung gespeichert. Du kannst das Löschen anschließend 10 Sekunden lang rückgängig machen.",
                    17f, theme.muted
                )
            )
            val problem = sheetProblem()
            content.addView(problem)
            content.addView(
                textButton("Lernstand löschen", dangerColor()) {
                    // resetProgress returns an error text or null. On non-null, the text is shown
                    // in the sheet and the sheet stays open. On null, the sheet closes and the
                    // screen is re-rendered, which lets the undo bar appear.
                    store.resetProgress(System.currentTimeMillis())?.let(problem::show)
                        ?: run {
                            sheet.dismiss()
                            capture()
                            render()
                        }
                }.also { it.contentDescription = "Lernstand löschen" }
            )
            content.addView(button("Abbrechen") { sheet.dismiss() }.also { it.contentDescription = "Abbrechen" })
        }
    }
}

fun MainActivity.appResetSheet() {
    showSheet("App neu einrichten?") { sheet ->
        column(20).also { content ->
            content.addView(text("App neu einrichten?", 22f, bold = true))
            content.addView(
                text(
                    "Profil, Profilbild, Lernfortschritt, Punkte, Erinnerungen, Einstellungen und eigene Schaltungen werden aus der App entfernt. Danach beginnt die erste Einrichtung.",
                    17f
                )
            )
            content.addView(
                text(
                    "Vorher wird eine lokale Sicherung deiner App-Daten abgelegt. Auch eine nicht lesbare Lernstandsdatei bleibt darin erhalten. Der normale Lernstand-Rückgängig-Knopf gilt hier nicht.",
                    17f, theme.muted
                )
            )
            content.addView(footnote(
                "Bereits erteilte Android-Zugriffe auf Mitteilungen bleiben bestehen. Nur Android kann diese Freigaben ändern."
            ))
            val problem = sheetProblem()
            content.addView(problem)
            content.addView(
                textButton("Sichern und vollständig zurücksetzen", dangerColor()) {
                    // problem::show is passed so any failure is shown inside the open sheet
                    // instead of closing it.
                    performApplicationReset(sheet, problem::show)
                }.also { it.contentDescription = "Sichern und vollständig zurücksetzen" }
            )
            content.addView(button("Abbrechen") { sheet.dismiss() }.also { it.contentDescription = "Abbrechen" })
        }
    }
}

/**
 * The order matters here. Reminders are cancelled, then ApplicationReset.perform runs with a
 * snapshot of the current preferences and a callback that writes an empty progress file. Only
 * after that are the preferences cleared and the in-memory stores reloaded. An exception at any
 * step skips the restart.
 */
private fun MainActivity.performApplicationReset(
    sheet: Dialog,
    showProblem: (String) -> Unit
) {
    try {
        // preferences.all is read before the clear at the end, so the reset still receives the
        // existing entries.
        val preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE)
        LearningReminder.cancel(this)
        ApplicationReset.perform(
            dataDir,
            noBackupFilesDir,
            preferences.all,
            Instant.now()
        ) {
            // Leave an empty progress file behind for the fresh start
            ProgressFile(File(noBackupFilesDir, "learning-progress.json")).save(LearningProgress())
        }
        // commit writes synchronously, so the cleared preferences are stored before the process is
        // ended below. apply would write in the background and could be cut off by the exit.
        preferences.edit().clear().commit()
        ProfilePhotoStore.reload()
        store.reloadAfterApplicationReset()
    } catch (_: Exception) {
        showProblem("Die App konnte nicht vollständig zurückgesetzt werden. Deine bisherigen Daten bleiben erhalten. Bitte versuche es erneut.")
        return
    }

    sheet.dismiss()
    // Restart the app in a fresh task and end this process
    val restart = packageManager.getLaunchIntentForPackage(packageName)
        ?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    if (restart != null) startActivity(restart)
    finishAffinity()
    // Ending the process makes sure no in-memory state from before the reset carries over into the
    // relaunched task.
    Runtime.getRuntime().exit(0)
}

/**
 * Shows an undo bar only while the reset deadline lies in the future. The remaining time both
 * decides whether to show it and schedules its removal. For example, a deadline 10 000 ms after
 * the reset, with this called 3 000 ms later, gives 7 000 ms of visibility.
 */
fun MainActivity.attachUndoBar(nav: View, frame: ViewGroup?) {
    val deadline = store.resetUndoDeadline ?: return
    val remaining = deadline - System.currentTimeMillis()
    if (remaining <= 0L) return
    val bar = row().also { row ->
        row.tag = "reset_undo_bar"
        row.setPadding(dp(16), dp(4), dp(16), dp(4)); row.minimumHeight = dp(48)
        row.setBackgroundColor(theme.wash)
        row.addView(text("Lernstand gelöscht", 15f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(text("Rückgängig", 15f, theme.accent, true).also { action ->
            action.minHeight = dp(44); action.gravity = Gravity.CENTER_VERTICAL
            pressable(action, "Rückgängig") {
                // undoReset returns true on success. Only then is the screen captured and
                // re-rendered; a false result leaves the current view unchanged.
                if (store.undoReset(System.currentTimeMillis())) { capture(); render() }
            }
        })
    }
    // With a frame, the bar is overlaid at its bottom. Without one, it is inserted into nav's
    // parent just before nav, so it sits above the navigation in the layout order.
    if (frame != null) {
        frame.addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // Lift the bar above the navigation once its height is known
        nav.post {
            (bar.layoutParams as? FrameLayout.LayoutParams)?.let { parameters ->
                parameters.bottomMargin = nav.height
                bar.layoutParams = parameters
            }
        }
    } else {
        (nav.parent as? ViewGroup)?.let { parent ->
            parent.addView(bar, parent.indexOfChild(nav))
        }
    }
    // Removal checks for a parent first, so it does nothing if the bar was already detached, for
    // example by a re-render.
    bar.postDelayed({ (bar.parent as? ViewGroup)?.removeView(bar) }, remaining)
}
