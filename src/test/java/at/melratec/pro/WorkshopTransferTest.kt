package at.melratec.pro

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import at.melratec.rechenkern.WBKind
import at.melratec.rechenkern.WBPoint
import at.melratec.rechenkern.WorkbenchDocument
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WorkshopTransferTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun until(what: String, condition: () -> Boolean) {
        repeat(600) {
            idle()
            if (condition()) return
            Thread.sleep(15)
        }
        fail(what)
    }

    private fun View.tree(): Sequence<View> = sequence {
        yield(this@tree)
        if (this@tree is ViewGroup) repeat(childCount) { yieldAll(getChildAt(it).tree()) }
    }

    private fun tap(view: View) { assertTrue(view.performClick()); idle() }
    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView
    private fun <T : View> dialogView(tag: String): T? = dialog().findViewWithTag<T>(tag)?.takeIf { it.isShown }
    private fun MainActivity.described(text: String): View = window.decorView.tree().first { it.contentDescription == text }
    private fun item(position: Int) = (dialog().findViewWithTag<View>("sheet_list") as ListView).let { it.performItemClick(it, position, position.toLong()); idle() }

    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (activity.route.kind == "onboarding") tap(activity.window.decorView.findViewWithTag("onboarding_done"))
        tap(activity.window.decorView.findViewWithTag("tab_2"))
        return activity
    }

    private fun document(activity: MainActivity, id: String): WorkbenchDocument {
        var state: WorkshopWorkspace.State? = null
        (activity.application as LearningApp).workshop.open(id) { state = it.getOrThrow() }
        until("the project loads") { state != null }
        return state!!.document
    }

    private fun provided(activity: Activity, name: String): ByteArray =
        activity.contentResolver.openInputStream(Uri.parse("content://${WorkshopExport.AUTHORITY}/$name"))!!.use { it.readBytes() }

    /** Opens the import sheet from the workshop home and hands the picker's result back. */
    private fun import(activity: MainActivity, name: String) {
        tap(activity.window.decorView.findViewWithTag("workshop_import"))
        tap(dialog().findViewWithTag("import_choose"))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://${WorkshopExport.AUTHORITY}/$name")))
        until("the file is checked") { dialogView<View>("import_confirm") != null || dialogView<TextView>("import_status")?.currentTextColor == color(0xC62828) }
    }

    private fun confirmAndOpen(activity: MainActivity): WorkbenchDocument {
        tap(dialogView<View>("import_confirm")!!)
        until("the copy is saved") { dialogView<View>("import_open") != null }
        tap(dialogView<View>("import_open")!!)
        assertEquals("editor", activity.route.kind)
        return document(activity, activity.route.id)
    }

    @Test
    fun exportingAProjectAsDocumentSvgAndPdfAndImportingTheDocumentBack() {
        val activity = start()
        val original = WorkbenchDocument(title = "Spannungsteiler").apply {
            val source = WorkbenchEditing.add(this, WBKind.voltage, WBPoint(0, 0))
            val resistor = WorkbenchEditing.add(this, WBKind.resistor, WBPoint(120, 0))
            WorkbenchEditing.connect(this, part(source)!!.endpoint(0), part(resistor)!!.endpoint(0))
            WorkbenchEditing.connect(this, part(source)!!.endpoint(1), part(resistor)!!.endpoint(1))
        }
        var id: String? = null
        (activity.application as LearningApp).workshop.create(original) { id = it.getOrThrow() }
        until("the project is stored") { id != null }
        activity.navigate(MainActivity.Route("editor", id!!))
        until("the editor opens") { (activity.window.decorView.findViewWithTag<TextView>("editor_saved")).text == "Automatisch gespeichert" }

        tap(activity.described("Schaltungsmenü"))
        item(2)
        item(1)
        tap(dialog().findViewWithTag("export_share"))
        val file = provided(activity, WorkshopExport.DOCUMENT_NAME)
        assertEquals(2, JsonParser.parseString(String(file)).asJsonObject["wires"].asJsonArray.size())

        tap(activity.described("Schaltungsmenü"))
        item(2)
        item(0)
        assertTrue(dialog().findViewWithTag<View>("image_export_save").isEnabled)
        tap(dialog().findViewWithTag("image_export_format_1"))
        tap(dialog().findViewWithTag("image_export_share"))
        val svg = String(provided(activity, WorkshopSvg.NAME))
        assertTrue(svg.startsWith("<?xml") && ">R1<" in svg && ">Spannungsteiler<" in svg)
        ShadowDialog.getLatestDialog().dismiss()

        tap(activity.described("Editor schließen"))
        import(activity, WorkshopExport.DOCUMENT_NAME)
        assertEquals("Spannungsteiler", dialogView<TextView>("import_title")!!.text.toString())
        val copy = confirmAndOpen(activity)
        assertNotEquals(id, copy.id)
        assertEquals(original.parts.map { it.model to it.label }, copy.parts.map { it.model to it.label })
        assertEquals(original.wires.map { it.points }, copy.wires.map { it.points })
    }

    @Test
    fun importingALegacyFileAndRefusingABrokenOne() {
        val activity = start()
        val export = File(activity.cacheDir, "export").apply { mkdirs() }
        File(export, "Alt.json").writeText("""{"schemaVersion":1,"parts":[
            {"id":"a","kind":"source","number":1,"slot":0,"vertical":true,"value":12},
            {"id":"b","kind":"resistor","number":1,"slot":1,"vertical":true,"value":100}],
            "wires":[{"id":"w1","a":{"partID":"a","index":0},"b":{"partID":"b","index":0}},
            {"id":"w2","a":{"partID":"a","index":1},"b":{"partID":"b","index":1}}]}""")
        import(activity, "Alt.json")
        assertTrue(dialogView<View>("import_migration") != null)
        val migrated = confirmAndOpen(activity)
        assertEquals(listOf("U1" to 12.0, "R1" to 100.0), migrated.parts.map { it.label to it.number(if (it.kind == WBKind.voltage) "voltage" else "resistance") })
        assertEquals(2, migrated.wires.size)

        tap(activity.described("Editor schließen"))
        File(export, "Kaputt.json").writeText("{\"schemaVersion\": 2,")
        import(activity, "Kaputt.json")
        assertEquals(WorkshopTransferError("invalidJSON").message, dialogView<TextView>("import_status")!!.text.toString())
        assertEquals(null, dialogView<View>("import_confirm"))
    }

    private fun code(block: () -> Unit): String = assertThrows(WorkshopTransferError::class.java) { block() }.code

    @Test
    fun transferLimitsTheSizeAndRejectsMalformedOrUnknownContent() {
        assertEquals(WorkshopTransfer.MAX_BYTES, WorkshopTransfer.read(ByteArrayInputStream(ByteArray(WorkshopTransfer.MAX_BYTES))).size)
        assertEquals("tooLarge", code { WorkshopTransfer.read(ByteArrayInputStream(ByteArray(WorkshopTransfer.MAX_BYTES + 1))) })
        assertEquals("invalidJSON", code { WorkshopTransfer.parse("""{"a":1,"a":2}""".toByteArray()) })
        assertEquals("invalidJSON", code { WorkshopTransfer.parse("{} {}".toByteArray()) })
        assertEquals("invalidJSON", code { WorkshopTransfer.parse(("[".repeat(130) + "]".repeat(130)).toByteArray()) })
        assertEquals("missingSchema", code { WorkshopTransfer.prepare("{}".toByteArray()) })
        assertEquals("unsupportedSchema", code { WorkshopTransfer.prepare("""{"schemaVersion":3}""".toByteArray()) })

        val doc = WorkbenchDocument(title = "Quelle").apply { WorkbenchEditing.add(this, WBKind.resistor, WBPoint()) }
        val json = JsonParser.parseString(String(WorkshopDocumentCodec.encode(doc))).asJsonObject
        val prepared = WorkshopTransfer.prepare(json.toString().toByteArray())
        assertNotEquals(doc.id, prepared.document.id)
        assertEquals(doc.id, (prepared.document.extensions["emp.importReceipt"] as Map<*, *>)["sourceID"])
        json["parts"].asJsonArray[0].asJsonObject.addProperty("color", "rot")
        assertEquals("unsupportedField", code { WorkshopTransfer.prepare(json.toString().toByteArray()) })
        json["parts"].asJsonArray[0].asJsonObject.remove("color")
        json["parts"].asJsonArray[0].asJsonObject["parameters"].asJsonObject.add("resistance", JsonParser.parseString("9007199254740993"))
        assertEquals("inexactNumber", code { WorkshopTransfer.prepare(json.toString().toByteArray()) })
    }

    @Test
    fun legacyImportMapsKindsValuesAndOrientation() {
        val root = JsonParser.parseString("""{"schemaVersion":1,"parts":[
            {"id":"c","kind":"capacitor","number":2,"slot":0,"vertical":false,"value":4.7},
            {"id":"s","kind":"toggle","number":1,"slot":1,"vertical":true,"value":1}],"wires":[]}""").asJsonObject
        val doc = WorkshopLegacyImport.migrate(root, "abc")
        val (capacitor, toggle) = doc.parts
        assertEquals(WBKind.capacitor, capacitor.kind)
        assertEquals("C2", capacitor.label)
        assertEquals(4.7e-6, capacitor.number("capacitance"), 1e-18)
        assertEquals(3, capacitor.quarterTurns)
        assertEquals(WBPoint(80, 70), capacitor.position)
        assertEquals(WBKind.switchDevice, toggle.kind)
        assertEquals(true, toggle.closed)
        assertEquals(0, toggle.quarterTurns)
        assertEquals("abc", doc.origin!!.sourceHash)
        assertEquals("1-to-2", doc.origin!!.migration)
        val duplicate = JsonParser.parseString("""{"schemaVersion":1,"parts":[
            {"id":"c","kind":"resistor","number":1,"slot":0,"vertical":true,"value":10},
            {"id":"d","kind":"resistor","number":1,"slot":1,"vertical":true,"value":10}],"wires":[]}""").asJsonObject
        assertEquals("invalidDocument", code { WorkshopLegacyImport.migrate(duplicate, "abc") })
    }

    @Test
    fun jsonPrecisionKeepsTheShortestExactDecimalOnlyInsidePayloads() {
        assertEquals("0.1", WorkshopJSONPrecision.number(0.1))
        assertEquals("-0", WorkshopJSONPrecision.number(-0.0))
        assertEquals("inexactNumber", code { WorkshopJSONPrecision.number(Double.NaN) })
        val tree = JsonParser.parseString("""{"revision":9007199254740993,"parameters":{"r":0.10}}""")
        assertEquals("""{"revision":9007199254740993,"parameters":{"r":0.1}}""", WorkshopJSONPrecision.canonicalize(tree).toString())
        assertEquals("inexactNumber", code { WorkshopJSONPrecision.canonicalize(JsonParser.parseString("""{"extensions":{"n":9007199254740993}}""")) })
    }

    @Test
    fun exportProviderServesOnlyPlainNamesForReading() {
        val activity = RuntimeEnvironment.getApplication()
        val uri = WorkshopExport.cache(activity, "Plan.svg", "<svg/>".toByteArray())
        assertEquals("<svg/>", String(activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }))
        assertEquals("image/svg+xml", activity.contentResolver.getType(uri))
        val provider = Robolectric.setupContentProvider(ExportProvider::class.java)
        assertThrows(IllegalArgumentException::class.java) { provider.openFile(uri, "w") }
        assertThrows(IllegalArgumentException::class.java) { provider.openFile(Uri.parse("content://${WorkshopExport.AUTHORITY}/.Plan.svg"), "r") }
        assertThrows(IllegalArgumentException::class.java) { provider.openFile(Uri.parse("content://${WorkshopExport.AUTHORITY}/Plan%20neu.svg"), "r") }
    }
}
