/*
 * Runs the workshop from MainActivity along three user paths. The first toggles a template's
 * switch in the circuit view, and the second builds, wires, edits, undoes and reopens a project in
 * the editor. The third reads a sine source on the scope and exports its analysis. Expected values
 * come from outside the UI wherever possible: from a WorkshopCatalog session on the same template
 * asset, or from the stored project read through LearningApp.workshop. What the canvas shows is
 * checked as SVG markup from SvgCanvas. Every UI step is followed by until, because saving and
 * simulation finish off the main thread.
 */
package at.melratec.pro

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import at.melratec.rechenkern.WBKind
import at.melratec.rechenkern.WBPoint
import at.melratec.rechenkern.WorkbenchDocument
import at.melratec.rechenkern.WorkbenchGeometry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WorkshopJobsTest {
    /**
     * Finds the first TextView whose text equals text exactly, and throws if there is none.
     */
    private fun MainActivity.labelled(text: String): View = window.decorView.tree().first { it is TextView && it.text.toString() == text }

    /** What the canvas draws, written out by the SVG exporter's canvas. */
    private fun drawn(canvas: CircuitCanvas): String = SvgCanvas(canvas.width, canvas.height).also { canvas.drawDocument(it) }.body()

    @Test
    fun viewingATemplateAndTappingItsSwitchLightsTheLampAndTheAmmeterReads() {
        val activity = start()
        tap(activity.described("Bibliothek. 10 Schaltungen öffnen"))
        tap(activity.tagged("library_card_single-switch"))
        assertEquals("circuit", activity.route.kind)
        val canvas = activity.tagged("circuit_canvas") as CircuitCanvas
        // The expected reading comes straight from the kernel.
        val session = WorkshopCatalog(activity.assets.open("workshop-templates.json").use { it.readBytes() }).open("single-switch")
        val document = session.snapshot().document
        val switch = document.parts.first { it.kind == WBKind.switchDevice }
        val meter = document.parts.first { it.kind == WBKind.ammeter }
        val reading = session.toggle(switch.id).let { session.advance(0.1) }.meter(meter)
        until("the template is drawn") { ">${meter.label}<" in drawn(canvas) }
        // Before the tap, neither that reading nor the colour string #ffd64f appears in the
        // drawing.
        assertFalse(">$reading<" in drawn(canvas))
        assertFalse("#ffd64f" in drawn(canvas))

        val viewport = CircuitViewport().apply { fit(document, canvas.width.toDouble(), canvas.height.toDouble()) }
        val ports = switch.pinIDs.indices.map { viewport.screen(WorkbenchGeometry.port(switch, it)) }
        // The tap lands at the average screen position of the switch's ports.
        val centre = CircuitPoint(ports.map { it.x }.average(), ports.map { it.y }.average())
        canvas.touch(MotionEvent.ACTION_DOWN, centre)
        canvas.touch(MotionEvent.ACTION_UP, centre)
        until("the lamp lights and the ammeter reads $reading") { drawn(canvas).let { ">$reading<" in it && "#ffd64f" in it } }
    }

    @Test
    fun buildingWiringEditingUndoingAndReopeningAProject() {
        val activity = start()
        val app = activity.application as LearningApp
        // This opens a new, empty project in the editor.
        tap(activity.labelled("Leere Fläche öffnen"))
        val saved = { (activity.tagged("editor_saved") as TextView).text.toString() == "Automatisch gespeichert" }
        until("the editor opens") { activity.route.kind == "editor" && saved() }
        val id = activity.route.id
        // Reads the stored project on every call, so each wait sees the latest saved state.
        fun document(): WorkbenchDocument {
            var state: WorkshopWorkspace.State? = null
            app.workshop.open(id) { state = it.getOrThrow() }
            until("the project loads") { state != null }
            return state!!.document
        }
        listOf("voltage", "resistor", "lamp").forEach {
            tap(activity.tagged("palette_$it"))
            // Each palette tap adds one part, so the stored counts after voltage, resistor and
            // lamp are 1, 2 and 3.
            until("$it is placed") { saved() && document().parts.size == listOf("voltage", "resistor", "lamp").indexOf(it) + 1 }
        }
        val canvas = activity.tagged("editor_canvas") as CircuitCanvas
        // The parts placed on the empty area are fitted without "Einpassen".
        assertEquals(CircuitViewport().apply { fit(document(), canvas.width.toDouble(), canvas.height.toDouble()) }.scale.toFloat(), canvas.printScale())
        // Taps Einpassen so the canvas fits doc, and returns a viewport fitted the same way to
        // turn document points into touch points.
        fun viewport(doc: WorkbenchDocument): CircuitViewport {
            tap(activity.described("Einpassen"))
            return CircuitViewport().apply { fit(doc, canvas.width.toDouble(), canvas.height.toDouble()) }
        }
        // All three start in the middle; the topmost is dragged off each time.
        listOf("E1" to CircuitPoint(150.0, 0.0), "R1" to CircuitPoint(0.0, -90.0), "U1" to CircuitPoint(-150.0, 0.0)).forEach { (label, offset) ->
            val doc = document()
            val part = doc.parts.first { it.label == label }
            val view = viewport(doc)
            val from = view.screen(part.position)
            // E1 moves 150 to the right, R1 90 up because y grows downwards, and U1 150 to the
            // left. The offset is multiplied by the scale for the drag on screen, and the saved
            // position must shift by exactly the offset.
            canvas.drag(from, CircuitPoint(from.x + offset.x * view.scale, from.y + offset.y * view.scale))
            until("$label moves") { saved() && document().part(part.id)!!.position == part.position.let { it.copy(x = it.x + offset.x.toInt(), y = it.y + offset.y.toInt()) } }
        }
        val placed = document()
        val (v1, r1, l1) = listOf("U1", "R1", "E1").map { label -> placed.parts.first { it.label == label } }
        // Closes the loop: U1 pin 0 to R1 pin 1, R1 pin 0 to E1 pin 0, then E1 pin 1 to U1 pin 1.
        // After wire n the stored document must hold exactly n wires.
        listOf(v1.endpoint(0) to r1.endpoint(1), r1.endpoint(0) to l1.endpoint(0), l1.endpoint(1) to v1.endpoint(1)).forEachIndexed { index, (a, b) ->
            val doc = document()
            val view = viewport(doc)
            canvas.drag(view.screen(doc.point(a)), view.screen(doc.point(b)))
            until("wire ${index + 1} is drawn") { saved() && document().wires.size == index + 1 }
        }

        // Opens row 3 of the circuit menu and waits until lamp E1 shows a value instead of the
        // placeholder.
        fun lampReading(): String {
            tap(activity.described("Schaltungsmenü"))
            (dialog().findViewWithTag<View>("sheet_list") as ListView).let { it.performItemClick(it, 3, 3L) }
            idle()
            var text = ""
            until("the lamp reading shows") { text = (dialog().findViewWithTag<TextView>("component-lamp-E1")).text.toString(); text != "Noch kein Messwert" }
            return text
        }
        // Taken from the part as placed, so it holds the resistance before the edit.
        val resistance = r1.number("resistance")
        val before = lampReading()
        tap(dialog().findViewWithTag("component-edit-R1"))
        // Setting R1 to 48 must change the lamp's reading.
        dialog().findViewWithTag<EditText>("parameter_resistance").setText("48")
        tap(dialog().findViewWithTag("sheet_confirm"))
        until("the resistance is saved") { saved() && document().part(r1.id)!!.number("resistance") != resistance }
        val after = lampReading()
        assertNotEquals(before, after)
        ShadowDialog.getLatestDialog().dismiss()

        tap(activity.tagged("editor_undo"))
        // A single undo brings back the earlier resistance.
        until("the edit is undone") { saved() && document().part(r1.id)!!.number("resistance") == resistance }

        tap(activity.described("Editor schließen"))
        tap(activity.described("Meine Schaltungen"))
        assertEquals("projects", activity.route.kind)
        until("the project is listed") { activity.window.decorView.findViewWithTag<View>("project_$id") != null }
        tap(activity.tagged("project_$id"))
        assertEquals("editor", activity.route.kind)
        // Reopening from the project list keeps the same id, and the three wires are still stored.
        assertEquals(id, activity.route.id)
        until("the project reopens") { saved() }
        assertEquals(3, document().wires.size)
    }

    /**
     * Reads the number before the first space with a decimal comma, so 0,25 s gives 0.25. A
     * leading space would leave an empty first word, which is why callers trim first.
     */
    private fun number(text: String): Double = text.substringBefore(' ').replace(',', '.').toDouble()

    @Test
    fun readingASineSourceInTheScopeAnalysisAndExportingItsSamples() {
        val activity = start()
        val app = activity.application as LearningApp
        val circuit = WorkbenchDocument(title = "Sinus am Oszilloskop").apply {
            // The RC branch gives the circuit a state, so the simulation samples between frames.
            val source = doc(WorkbenchEditing.add(this, WBKind.acVoltage, WBPoint(0, 0)))
            val scope = doc(WorkbenchEditing.add(this, WBKind.scope, WBPoint(120, 0)))
            val ground = doc(WorkbenchEditing.add(this, WBKind.reference, WBPoint(120, 90)))
            val resistor = doc(WorkbenchEditing.add(this, WBKind.resistor, WBPoint(-120, 0)))
            val capacitor = doc(WorkbenchEditing.add(this, WBKind.capacitor, WBPoint(-120, 120)))
            // The scope sits across the source with its second input tied to the reference. The
            // resistor and capacitor in series form a second loop across the source.
            WorkbenchEditing.connect(this, source.endpoint(0), scope.endpoint(0))
            WorkbenchEditing.connect(this, source.endpoint(1), scope.endpoint(1))
            WorkbenchEditing.connect(this, scope.endpoint(1), ground.endpoint(0))
            WorkbenchEditing.connect(this, source.endpoint(0), resistor.endpoint(0))
            WorkbenchEditing.connect(this, resistor.endpoint(1), capacitor.endpoint(0))
            WorkbenchEditing.connect(this, capacitor.endpoint(1), source.endpoint(1))
        }
        var id: String? = null
        app.workshop.create(circuit) { id = it.getOrThrow() }
        until("the project is stored") { id != null }
        activity.navigate(MainActivity.Route("editor", id!!))
        // Matches the simulation clock, such as 1,25 s, with an optional leading space. The
        // simulation counts as running once the clock is above zero.
        val clock = Regex(" ?\\d+,\\d\\d s")
        until("the simulation runs") {
            activity.window.decorView.tree().any { it is TextView && clock.matches(it.text) && number(it.text.toString().trim()) > 0.0 }
        }
        tap(activity.tagged("circuit-scope-toggle"))
        tap(activity.tagged("circuit-scope-acquisition"))
        // The scope sheet keeps the simulation running, also after the app was paused and resumed.
        android.app.Instrumentation().run { callActivityOnPause(activity); callActivityOnResume(activity) }
        tap(dialog().findViewWithTag("scope-acquisition-arm"))
        val state = activity.tagged("circuit-scope-acquisition-state") as TextView
        // Arming a single acquisition and waiting for Einzelaufnahme fertig shows that the capture
        // finished.
        until("the single acquisition completes") { state.text.toString() == "Einzelaufnahme fertig" }
        ShadowDialog.getLatestDialog().dismiss()
        tap(activity.tagged("circuit-scope-analysis"))
        until("the analysis shows the frequency") {
            dialog().findViewWithTag<TextView>("scope-analysis-frequency") != null
        }
        val text = { tag: String -> number(dialog().findViewWithTag<TextView>(tag).text.toString()) }
        // The source is expected at 50 with a peak of 10, so RMS is 10/√2 ≈ 7.07. The spectral bin
        // frequency gets a wider tolerance of 5.
        assertEquals(50.0, text("scope-analysis-frequency"), 0.5)
        assertEquals(10.0, text("scope-analysis-maximum"), 0.2)
        assertEquals(10.0 / Math.sqrt(2.0), text("scope-analysis-rms"), 0.2)
        assertEquals(50.0, text("scope-analysis-bin-frequency"), 5.0)
        assertEquals(10.0, text("scope-analysis-bin-amplitude"), 0.5)
        tap(dialog().findViewWithTag("scope-analysis-share"))
        // Sharing writes the samples as CSV into the export folder in the cache, which is read
        // directly; it must hold more than 20 lines.
        val csv = java.io.File(activity.cacheDir, "export/${ScopeAnalysisSheet.CSV_NAME}").readLines()
        assertTrue(csv.size > 20)
    }

    /**
     * Returns the part with this id; !! throws if add returned an id that names no part.
     */
    private fun WorkbenchDocument.doc(id: String) = part(id)!!
}
