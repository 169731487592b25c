/*
 * Drives MainActivity end to end under Robolectric through the exercise check and through the
 * export and import of workshop documents. It asserts on the texts and tagged views a user would
 * see. The helpers stand in for the system around the activity: answer returns a picked file as
 * the result of the pending document request, and shared reads back the stream handed to the share
 * chooser. The stored project is read separately through LearningApp.workshop.open, and every UI
 * action is followed by until. This lets the saved document be compared once the background
 * workshop threads have finished.
 */
package at.melratec.pro

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import at.melratec.rechenkern.WBKind
import at.melratec.rechenkern.WBPoint
import at.melratec.rechenkern.WorkbenchDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SettingsPdfDocumentShadow::class])
class TransferJobsTest {
    /**
     * Flattens the whole view tree into the text of each TextView, in tree order, so a test can
     * search for a line or index into a sheet's order.
     */
    private fun texts(view: View) = view.tree().filterIsInstance<TextView>().map { it.text.toString() }.toList()
    /**
     * Clicks row index of the current dialog's sheet_list. The click listener runs at once, and
     * idle then runs whatever it posted.
     */
    private fun pick(index: Int) { (dialog().findViewWithTag<View>("sheet_list") as ListView).let { it.performItemClick(it, index, index.toLong()) }; idle() }

    /**
     * Reads the saved project from the workspace rather than from the editor, so the test sees
     * what was actually stored. until fails the test if the callback never arrives.
     */
    private fun document(app: LearningApp, id: String): WorkbenchDocument {
        var state: WorkshopWorkspace.State? = null
        app.workshop.open(id) { state = it.getOrThrow() }
        until("the project loads") { state != null }
        return state!!.document
    }

    /** Hands the pending create- or open-document request the file as its result. */
    private fun answer(activity: MainActivity, request: Int, file: File) {
        // Takes the activity start the UI just requested and checks its request code, so a save
        // answered as an import, or the reverse, fails here.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(request, started.requestCode)
        // Closing a descriptor needs java.io opened to Robolectric, which JDK 17 denies, so the picked file is written directly.
        if (request == WorkshopExport.REQUEST_SAVE) shadowOf(activity.contentResolver).registerOutputStreamSupplier(Uri.fromFile(file)) { FileOutputStream(file) }
        // Delivers RESULT_OK with the file's URI to the activity as a picker would, then runs the
        // work that posts.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    /** Reads what the share sheet would hand on, through the export provider. */
    private fun shared(activity: MainActivity): ByteArray {
        // The share action starts a chooser whose EXTRA_INTENT holds the actual send intent, and
        // that intent's EXTRA_STREAM is the URI to read.
        val chooser = shadowOf(activity).nextStartedActivity
        @Suppress("DEPRECATION") val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Opening the URI through the content resolver makes the bytes come from the export
        // provider, not from the cache file directly.
        return FileInputStream(activity.contentResolver.openFileDescriptor(uri, "r")!!.fileDescriptor).readBytes()
    }

    /**
     * Sends down, a move to the midpoint, a move to the target and up, so the canvas sees movement
     * before the release. Each event carries the current uptime as both down time and event time.
     */
    private fun CircuitCanvas.drag(from: CircuitPoint, to: CircuitPoint) {
        listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to CircuitPoint((from.x + to.x) / 2, (from.y + to.y) / 2), MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to).forEach { (action, point) ->
            val time = SystemClock.uptimeMillis()
            dispatchTouchEvent(MotionEvent.obtain(time, time, action, point.x.toFloat(), point.y.toFloat(), 0))
        }
        idle()
    }

    /** Runs the exercise check and returns the result sheet's texts. */
    private fun check(activity: MainActivity): List<String> {
        // Clears earlier dialogs so getLatestDialog below can only find sheets that this check
        // opens.
        ShadowDialog.reset()
        // Waits until the check button is enabled before tapping it.
        until("the check can run") { activity.tagged("exercise_check").isEnabled }
        tap(activity.tagged("exercise_check"))
        // Any dialog is not enough: the wait ends only when the latest dialog contains the
        // exercise_completion view.
        until("the result shows") { ShadowDialog.getLatestDialog()?.window?.decorView?.findViewWithTag<View>("exercise_completion") != null }
        // Callers read the headline at index 0. The sheet is dismissed afterwards so the next
        // check starts from a clean state.
        return texts(dialog().findViewWithTag("exercise_result")).also { ShadowDialog.getLatestDialog().dismiss(); idle() }
    }

    @Test
    fun openingEachExerciseFailingARuleAndSolvingOneAwardsTheXpOnce() {
        val activity = start()
        val app = activity.application as LearningApp
        // The exercise list is entered through its content description, which also states the XP
        // each exercise is worth.
        tap(activity.described("Aufgaben. je +20 XP"))
        assertEquals("exercises", activity.route.kind)
        // For every exercise, the sheet must show its task and one bullet line per rule before it
        // is dismissed.
        app.exercises.exercises.forEach { exercise ->
            tap(activity.described("${exercise.title}. Aufgabe öffnen"))
            val shown = texts(dialog())
            assertTrue(exercise.task in shown)
            exercise.rules.forEach { assertTrue("• ${it.title}" in shown) }
            ShadowDialog.getLatestDialog().dismiss()
        }
        val exercise = app.exercises.exercises.first { it.id == "exercise-single-switch" }
        tap(activity.described("${exercise.title}. Aufgabe öffnen"))
        // Confirming the sheet opens the exercise as a project in the editor. Its id is kept so
        // the stored document can be read later.
        tap(dialog().findViewWithTag("sheet_confirm"))
        until("the exercise opens in the editor") { activity.route.kind == "editor" }
        val id = activity.route.id
        until("the check button shows") { activity.window.decorView.findViewWithTag<View>("exercise_check") != null }
        // XP before any check, the baseline for the single award of 20.
        val xp = activity.state.xp(activity.catalog)

        // The starter leaves the switch and the lamp unwired, so the switching rule fails by name.
        val failed = check(activity)
        assertEquals("Noch nicht geschafft. Die Hinweise zeigen dir den nächsten Schritt.", failed[0])
        // Each rule's status line comes just before its title in the result texts. So the line
        // above the switching rule must not be the passed mark.
        val rule = failed.indexOf("S1 schaltet die Lampe")
        assertNotEquals("✓ Bestanden", failed[rule - 1])

        val canvas = activity.tagged("editor_canvas") as CircuitCanvas
        val saved = { (activity.tagged("editor_saved") as TextView).text.toString() == "Automatisch gespeichert" }
        // Draws two wires: U1 pin 0 to S1 pin 0, then S1 pin 1 to E1 pin 0. Each Triple holds
        // source label, source pin and target label, and the paired Int is the target pin.
        listOf(Triple("U1", 0, "S1") to 0, Triple("S1", 1, "E1") to 0).forEachIndexed { index, (from, pin) ->
            val doc = document(app, id)
            val (a, b) = doc.parts.first { it.label == from.first }.endpoint(from.second) to doc.parts.first { it.label == from.third }.endpoint(pin)
            tap(activity.described("Einpassen"))
            // After Einpassen the canvas is fitted to the document. A viewport fitted to the same
            // document and canvas size then turns pin positions into touch points.
            val view = CircuitViewport().apply { fit(doc, canvas.width.toDouble(), canvas.height.toDouble()) }
            canvas.drag(view.screen(doc.point(a)), view.screen(doc.point(b)))
            // A wire counts as drawn once the status reads saved and the stored document has
            // exactly one wire more than before the drag.
            until("wire ${index + 1} is drawn") { saved() && document(app, id).wires.size == doc.wires.size + 1 }
        }
        val passed = check(activity)
        // The first passing check awards 20 XP.
        assertEquals("Geschafft und gespeichert · +20 XP", passed[0])
        assertEquals(xp + 20, activity.state.xp(activity.catalog))
        // Checking the solved exercise again reports it as already done and leaves XP unchanged,
        // so the award is given once.
        assertEquals("Schon geschafft · Die 20 XP wurden bereits vergeben.", check(activity)[0])
        assertEquals(xp + 20, activity.state.xp(activity.catalog))
    }

    @Test
    fun exportingAsDocumentSvgAndPdfThenImportingTheDocumentBack() {
        val activity = start()
        val app = activity.application as LearningApp
        // Builds the circuit in code: a voltage source and a lamp 150 units apart, with each
        // source pin wired to the lamp pin of the same index. The ampersand in the title is
        // checked later for escaping in the SVG.
        val circuit = WorkbenchDocument(title = "Export & Import").apply {
            val source = part(WorkbenchEditing.add(this, WBKind.voltage, WBPoint(0, 0)))!!
            val lamp = part(WorkbenchEditing.add(this, WBKind.lamp, WBPoint(150, 0)))!!
            WorkbenchEditing.connect(this, source.endpoint(0), lamp.endpoint(0))
            WorkbenchEditing.connect(this, source.endpoint(1), lamp.endpoint(1))
        }
        var id: String? = null
        // create stores the document away from the main thread and reports the new id through the
        // callback, hence the wait.
        app.workshop.create(circuit) { id = it.getOrThrow() }
        until("the project is stored") { id != null }
        activity.navigate(MainActivity.Route("editor", id!!))
        val original = document(app, id!!)
        val directory = File(activity.cacheDir, "picked").apply { mkdirs() }
        // Opens the circuit menu, picks its row at index 2, then a row of the export sheet. Index
        // 1 is the document file and index 0 is the image.
        fun exportSheet(item: Int) {
            tap(activity.described("Schaltungsmenü"))
            pick(2)
            pick(item)
        }
        // Taps a save button, answers the create-document request with file, and returns the
        // file's bytes once something has been written.
        fun save(button: String, file: File): ByteArray {
            tap(dialog().findViewWithTag(button))
            answer(activity, WorkshopExport.REQUEST_SAVE, file)
            until("${file.name} is written") { file.length() > 0 }
            return file.readBytes()
        }

        exportSheet(1)
        val document = File(directory, WorkshopExport.DOCUMENT_NAME)
        val bytes = save("export_save", document)
        // The sheet confirms the save in export_result before sharing is tried.
        until("the sheet reports the save") { dialog().findViewWithTag<TextView>("export_result").text == "Schaltungsdatei gespeichert." }
        tap(dialog().findViewWithTag("export_share"))
        // Sharing hands on exactly the bytes that were saved, read back through the export
        // provider.
        assertEquals(String(bytes), String(shared(activity)))
        ShadowDialog.getLatestDialog().dismiss()

        exportSheet(0)
        // The image sheet starts on PDF: saving without picking a format writes a file that begins
        // with the %PDF header.
        assertTrue(String(save("image_export_save", File(directory, WorkshopExport.PDF_NAME))).startsWith("%PDF"))
        // image_export_format_1 switches the next save to SVG.
        tap(dialog().findViewWithTag("image_export_format_1"))
        val svg = String(save("image_export_save", File(directory, WorkshopSvg.NAME)))
        // The title's ampersand must appear as &amp; inside the SVG title element.
        assertTrue(svg.contains("<svg") && svg.contains("<title>Export &amp; Import</title>"))
        val dense = activity.createConfigurationContext(Configuration(activity.resources.configuration).apply { densityDpi = 480 })
        // A context at 480 dpi must give the same SVG scale as the activity's own context, so the
        // export does not depend on screen density.
        assertEquals(WorkshopSvg.render(activity, original).scale, WorkshopSvg.render(dense, original).scale)
        tap(dialog().findViewWithTag("image_export_share"))
        // The shared image equals the last saved SVG, not the earlier PDF.
        assertEquals(svg, String(shared(activity)))
        ShadowDialog.getLatestDialog().dismiss()

        tap(activity.described("Editor schließen"))
        // Import starts from the workshop tab after the editor is closed. The exported document
        // file is then picked as its source.
        tap(activity.tagged("workshop_import"))
        tap(dialog().findViewWithTag("import_choose"))
        answer(activity, WorkshopExport.REQUEST_IMPORT, document)
        until("the file is checked") { dialog().findViewWithTag<View>("import_confirm") != null }
        // The checked file's title is shown before the import is confirmed.
        assertEquals("Export & Import", dialog().findViewWithTag<TextView>("import_title").text.toString())
        tap(dialog().findViewWithTag("import_confirm"))
        until("the copy is saved") { dialog().findViewWithTag<View>("import_open") != null }
        tap(dialog().findViewWithTag("import_open"))
        assertEquals("editor", activity.route.kind)
        // The import is stored as a new project with its own id; the source project is not
        // overwritten.
        assertNotEquals(id, activity.route.id)
        val copy = document(app, activity.route.id)
        // Parts and wires are compared field by field because whole documents differ: an import
        // gets a new id and an import receipt in its extensions.
        assertEquals(original.parts.map { listOf(it.id, it.model, it.label, it.position, it.parameters) }, copy.parts.map { listOf(it.id, it.model, it.label, it.position, it.parameters) })
        assertEquals(original.wires.map { listOf(it.a, it.b, it.points) }, copy.wires.map { listOf(it.a, it.b, it.points) })
    }

    @Test
    fun importingALegacyFileAndRefusingABrokenOne() {
        val activity = start()
        val app = activity.application as LearningApp
        val directory = File(activity.cacheDir, "picked").apply { mkdirs() }
        tap(activity.tagged("workshop_import"))
        // Writes text to a file in the picked folder and feeds it to the import sheet as the
        // chosen file.
        fun import(name: String, text: String) {
            val file = File(directory, name).apply { writeText(text) }
            tap(dialog().findViewWithTag("import_choose"))
            answer(activity, WorkshopExport.REQUEST_IMPORT, file)
        }
        import("kaputt.json", """{"schemaVersion": 2, "id": "x", "revision": 1, "title": "T", "registryVersion": "2", "parts": [], "junctions": [], "wires": [], "netLabels": [], "extensions": {}, "farbe": "rot"}""")
        // The schema 2 document carries an extra top-level field farbe and is refused. The shown
        // status must be the message WorkshopTransferError builds for unsupportedField and farbe.
        until("the file is refused") { dialog().findViewWithTag<TextView>("import_status").text == WorkshopTransferError("unsupportedField", "farbe").message }
        // A refused file leaves the checked section hidden.
        assertEquals(View.GONE, dialog().findViewWithTag<View>("import_checked").visibility)

        import("alt.json", """{"schemaVersion": 1, "parts": [
            {"id": "q", "kind": "source", "number": 1, "slot": 0, "vertical": true, "value": 9},
            {"id": "r", "kind": "resistor", "number": 1, "slot": 1, "vertical": true, "value": 470}],
            "wires": [{"id": "w1", "a": {"partID": "q", "index": 0}, "b": {"partID": "r", "index": 0}},
                      {"id": "w2", "a": {"partID": "q", "index": 1}, "b": {"partID": "r", "index": 1}}]}""")
        // The schema 1 draft, a source of value 9 and a resistor of value 470 in slots 0 and 1
        // wired pin to pin, is accepted for migration.
        until("the legacy file is checked") { dialog().findViewWithTag<View>("import_confirm") != null }
        // The shown notice must equal migrationNotice of a PreparedWorkshopImport built from an
        // empty document with 1 as its second argument, so it does not depend on the imported
        // parts.
        assertEquals(PreparedWorkshopImport(WorkbenchDocument(), 1, "").migrationNotice, dialog().findViewWithTag<TextView>("import_migration").text.toString())
        tap(dialog().findViewWithTag("import_confirm"))
        until("the copy is saved") { dialog().findViewWithTag<View>("import_open") != null }
        tap(dialog().findViewWithTag("import_open"))
        assertEquals("editor", activity.route.kind)
        val copy = document(app, activity.route.id)
        // The legacy values survive as voltage 9.0 on the source and resistance 470.0 on the
        // resistor, in their original order.
        assertEquals(listOf(9.0, 470.0), copy.parts.map { it.number(if (it.kind == WBKind.voltage) "voltage" else "resistance") })
        assertEquals(2, copy.wires.size)
    }
}
