/*
 * Drives MainActivity under Robolectric through profile, appearance, photo, reminder, backup,
 * reset and PDF jobs. Each test except the onboarding one goes through start, which passes the
 * onboarding, opens the profile tab and presses its settings row. Rows and sheet buttons are found
 * by flattening the view tree and matching contentDescription prefixes or tags. File pickers are
 * answered by pickFile, which checks the requested intent action and returns a file Uri. Work that
 * the flows do on worker threads is awaited with waitUntil, which polls their state, such as
 * ProfilePhotoFlow.busy or BackupFlow.error.
 */
package at.melratec.pro

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileOutputStream
import javax.imageio.ImageIO

/** The jobs of settings, profile photo, reminder, backup, reset and learning PDFs, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * Runs only the tasks due now on the main looper, without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for work that a flow hands to its worker thread and posts back. */
    private fun waitUntil(done: () -> Boolean) {
        // At most 400 tries with a 25 ms sleep each, so roughly ten seconds before the timeout.
        repeat(400) { idle(); if (done()) return; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    /**
     * Lists a view before its children, depth first, in the order of the view tree.
     */
    private fun View.all(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

    private fun List<View>.press(label: String) {
        // Matches by prefix, so a row whose description carries its value, such as "Lernland:
        // Österreich", can be pressed by its label. If no view matches, first throws
        // NoSuchElementException.
        first { it.contentDescription?.toString()?.startsWith(label) == true }.performClick()
        idle()
    }

    /** Every row of the current page, built as the list builds them. */
    private fun MainActivity.page(): List<View> =
        list!!.let { list -> (0 until list.adapter.count).flatMap { list.adapter.getView(it, null, list).all() } }

    /**
     * Only the dialog opened last is searched, which is the sheet that the last press opened.
     */
    private fun sheet(): List<View> = ShadowDialog.getLatestDialog().window!!.decorView.all()

    /**
     * filterIsInstance also takes the TextView subclasses, so button labels are among the texts.
     */
    private fun List<View>.texts() = filterIsInstance<TextView>().map { it.text.toString() }

    /** From a fresh start through onboarding and the profile tab to the settings. */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().apply {
        root.findViewWithTag<View>("onboarding_done").performClick()
        window.decorView.findViewWithTag<View>("tab_3").performClick()
        idle()
        // The settings row is on the profile tab's page; the route check confirms that the press
        // landed.
        page().press("Einstellungen")
        assertEquals("settings", route.kind)
    }

    private fun MainActivity.pickFile(action: String, file: File) {
        // Takes the next activity started for a result, which is the picker that the last press
        // asked for.
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        // Writing a file: Uri through Robolectric's descriptors needs reflection that JDK 17 denies,
        // so the picked file is written directly.
        shadowOf(contentResolver).registerOutputStreamSupplier(Uri.fromFile(file)) { FileOutputStream(file) }
        // Hands the file back as if it were picked, and the flow then reads or writes it through
        // the content resolver.
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun pickMenuItem(index: Int) {
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Picks the item by its position in the menu, not by ID.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(index))
    }

    @Test
    fun onboardingSavesTheChosenProfileAndOpensToday() {
        // Builds the activity itself, because start would finish the onboarding that this test
        // checks.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("onboarding", activity.route.kind)
        // The onboarding choices are searched from the root view, not from a list page.
        activity.root.all().press("Deutschland")
        activity.root.all().press("Geselle")
        activity.root.all().press("Fachrichtung")
        // Item 1 of the Fachrichtung menu gives Elektronik, as the profile check shows.
        pickMenuItem(1)
        activity.root.findViewWithTag<View>("onboarding_done").performClick()
        idle()
        assertTrue(activity.state.hasOnboarded)
        assertEquals(LearnerProfile("DE", "Geselle", "Elektronik"), activity.state.profile)
        assertEquals("today", activity.route.kind)
    }

    @Test
    fun settingsChangeProfileAppearanceAndTextSize() {
        val activity = start()
        // The label carries the current value, so on a fresh start the country is Österreich.
        activity.page().press("Lernland: Österreich")
        sheet().press("Deutschland")
        // The profile changes only after Sichern in the sheet.
        sheet().press("Sichern")
        assertEquals("DE", activity.state.profile.country)
        activity.page().press("Lernstand: Lehrling")
        sheet().press("Geselle")
        sheet().press("Fachrichtung")
        // Item 2 gives Beides.
        pickMenuItem(2)
        sheet().press("Sichern")
        assertEquals(LearnerProfile("DE", "Geselle", "Beides"), activity.state.profile)
        assertTrue("Fachrichtung: Beides" in activity.page().map { it.contentDescription?.toString() })

        activity.page().press("Textgröße")
        // The text size row opens the system display settings.
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue("Lerninhalte: ${activity.catalog.version}" in activity.page().texts())
        assertTrue(activity.page().texts().any { it.startsWith("Version 1.0") })

        activity.page().press("Erscheinungsbild Dunkel")
        assertEquals("dark", Appearance.load(activity))
        // A new activity built after the change starts dark, so the saved appearance is applied
        // when an activity is created.
        assertTrue(Robolectric.buildActivity(MainActivity::class.java).setup().get().theme.dark)
    }

    @Test
    fun profilePhotoIsSetFromAPickedImageAndRemoved() {
        val activity = start()
        activity.page().press("Profilbild: Keins")
        sheet().press("Aus Fotos wählen")
        // An 800×600 JPEG in the cache directory serves as the picked photo.
        val image = File(activity.cacheDir, "urlaub.jpg").also { ImageIO.write(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        activity.pickFile(Intent.ACTION_GET_CONTENT, image)
        // The photo is processed off the main thread; busy turns false when that work ends.
        waitUntil { !ProfilePhotoFlow.busy }
        assertNull(ProfilePhotoFlow.error)
        val photo = ProfilePhotoStore.image(activity)!!
        // The 800×600 source is stored as a 512×512 image.
        assertEquals(512 to 512, photo.width to photo.height)
        assertTrue(ProfilePhotoStore.file(activity).isFile)
        assertNotNull(sheet().firstOrNull { it.contentDescription == "Gespeichertes Profilbild" })
        assertNotNull(activity.page().firstOrNull { it.contentDescription == "Profilbild: Gesetzt" })

        // Removing the photo deletes both the stored file and the image.
        sheet().press("Bild entfernen")
        assertNull(ProfilePhotoStore.image(activity))
        assertFalse(ProfilePhotoStore.file(activity).exists())
    }

    @Test
    fun reminderTurnsOnAndItsAlarmShowsTheNotification() {
        val activity = start()
        // The switch asks for the POST_NOTIFICATIONS permission before it turns the reminder on.
        activity.page().first { it.tag == "reminder-switch" }.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(ReminderFlow.REQUEST_NOTIFICATIONS, request.requestCode)
        // The permission is granted in the shadow before the result arrives, so a later check sees
        // it.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(LearningReminder.enabled(activity))

        // The reminder row shows the default time of 18:00.
        activity.page().press("Täglich um 18:00")
        sheet().first { it.tag == "reminder-hour" }.let { (it as NumberPicker).value = 7 }
        sheet().press("Sichern")
        assertEquals(7, LearningReminder.hour(activity))

        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        // Saving scheduled the alarm for nextMillis at hour 7.
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(LearningReminder.nextMillis(activity), alarm.triggerAtMs)
        // Firing the alarm delivers it to the app's receiver; idle runs that receiver.
        alarms.fireAlarm(alarm)
        idle()
        val shown = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Zeit für ein paar Minuten MelraTec.", shown.extras.getString(Notification.EXTRA_TEXT))
        // The receiver has planned the next reminder.
        assertEquals(LearningReminder.nextMillis(activity), alarms.peekNextScheduledAlarm()!!.triggerAtMs)
    }

    @Test
    fun refusedPermissionAndUnreadableBackupShowTheirErrors() {
        val activity = start()
        activity.page().first { it.tag == "reminder-switch" }.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Denied without a grant in the shadow, so the reminder stays off and the page shows the
        // DENIED text.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(LearningReminder.enabled(activity))
        assertTrue(ReminderFlow.DENIED in activity.page().texts())
        activity.page().press("Android-Einstellungen öffnen")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // A plain text file stands in for a file that is not a backup.
        val text = File(activity.cacheDir, "notiz.txt").apply { writeText("keine Sicherung") }
        activity.page().press("Lernstand sichern oder einlesen")
        activity.page().press("Sicherungsdatei auswählen")
        activity.pickFile(Intent.ACTION_OPEN_DOCUMENT, text)
        // Reading fails with an error and leaves no preview.
        waitUntil { BackupFlow.error != null }
        assertNull(BackupFlow.preview)
        assertTrue(BackupError.INVALID.message in activity.page().texts())
    }

    @Test
    fun backupIsExportedAndImportedBackAfterItsPreview() {
        val activity = start()
        val topic = activity.catalog.orderedTopics.first()
        // Each passed entry takes the form topicID/questionID.
        val passed = setOf("${topic.id}/${topic.allQuestions.first().id}")
        activity.save { it.copy(correctQuestions = passed) }
        activity.page().press("Lernstand sichern oder einlesen")
        assertEquals("backup", activity.route.kind)

        activity.page().press("Lernstand in Dateien sichern")
        val file = File(activity.cacheDir, "sicherung.json").apply { createNewFile() }
        activity.pickFile(Intent.ACTION_CREATE_DOCUMENT, file)
        // The export runs on a worker thread; waiting for either outcome lets an error show up in
        // the assertion below.
        waitUntil { BackupFlow.message != null || BackupFlow.error != null }
        assertEquals("Lernstand gesichert.", BackupFlow.message ?: BackupFlow.error)

        // Clearing the state gives the import an effect that can be seen.
        activity.save { it.copy(correctQuestions = emptySet()) }
        activity.page().press("Sicherungsdatei auswählen")
        activity.pickFile(Intent.ACTION_OPEN_DOCUMENT, file)
        waitUntil { BackupFlow.preview != null || BackupFlow.error != null }
        // The preview counts the one passed question before anything is applied.
        assertEquals(1, BackupFlow.preview!!.passedQuestionCount)
        assertTrue(activity.page().any { it.tag == "learning-backup-preview" })
        activity.page().press("Diesen Lernstand übernehmen")
        // Applying the preview replaces the current state with the imported one.
        assertEquals(passed, activity.state.correctQuestions)

        // The state that the import replaced can be restored.
        activity.page().press("Stand vor letztem Import ansehen")
        activity.page().press("Vorherigen Stand wiederherstellen")
        assertEquals(emptySet<String>(), activity.state.correctQuestions)
    }

    @Test
    fun resetProgressCanBeUndone() {
        val activity = start()
        val topic = activity.catalog.orderedTopics.first()
        val passed = setOf("${topic.id}/${topic.allQuestions.first().id}")
        activity.save { it.copy(correctQuestions = passed) }
        activity.page().press("Lernstand zurücksetzen")
        // The reset needs a confirmation in the sheet.
        sheet().press("Lernstand löschen")
        assertEquals(emptySet<String>(), activity.state.correctQuestions)
        // Undo is pressed inside the bar tagged reset_undo_bar and brings the deleted state back.
        activity.window.decorView.findViewWithTag<View>("reset_undo_bar").all().press("Rückgängig")
        assertEquals(passed, activity.state.correctQuestions)
    }

    @Test
    @Config(shadows = [SettingsPdfDocumentShadow::class, SettingsPdfProcessorShadow::class])
    fun learningPdfIsMadePreviewedAndSaved() {
        val activity = start()
        // Back leaves the settings for the profile page, where the Lernunterlagen row is.
        activity.back()
        activity.page().press("Lernunterlagen")
        val topic = activity.catalog.topics(activity.state.profile).first()
        sheet().first { it.tag == "learning_pdf_topic_${topic.id}" }.performClick()
        // The PDF is made on a worker thread; the wait ends on either the ready tag or the error
        // tag.
        waitUntil { sheet().any { it.tag == "lesson_pdf_ready" || it.tag == "lesson_pdf_error" } }
        // The message lists the sheet's texts, so an error text shows when the PDF fails.
        assertTrue(sheet().texts().toString(), sheet().any { it.tag == "lesson_pdf_ready" })
        assertTrue(sheet().any { it.tag == "lesson_pdf_preview" })
        sheet().first { it.tag == "lesson_pdf_save" }.performClick()
        val file = File(activity.cacheDir, "lernunterlage.pdf").apply { createNewFile() }
        activity.pickFile(Intent.ACTION_CREATE_DOCUMENT, file)
        // The result text becomes visible only once the save has finished.
        waitUntil { sheet().any { it.tag == "lesson_pdf_result" && it.visibility == View.VISIBLE } }
        assertEquals("Lernunterlage als PDF gespeichert.", (sheet().first { it.tag == "lesson_pdf_result" } as TextView).text)
        // The first four bytes come from the header that the document shadow writes.
        assertEquals("%PDF", file.readBytes().take(4).toByteArray().decodeToString())
    }
}
