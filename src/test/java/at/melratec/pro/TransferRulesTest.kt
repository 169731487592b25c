/*
 * Fixes the rules of workshop file transfer without going through the UI. It covers byte and
 * nesting limits when reading and parsing, what prepare accepts and adds when a schema 2 file is
 * imported, and how schema 1 drafts migrate. It also covers how numbers are written and
 * canonicalised, and which URIs the export provider serves. Most refusals go through code, which
 * returns the code of the WorkshopTransferError thrown. Inputs start from a small source-and-lamp
 * document encoded by WorkshopDocumentCodec and edited as a Gson tree, so each refusal is tied to
 * one change.
 */
package at.melratec.pro

import android.net.Uri
import android.provider.OpenableColumns
import at.melratec.rechenkern.WBEndpoint
import at.melratec.rechenkern.WBKind
import at.melratec.rechenkern.WBPoint
import at.melratec.rechenkern.WorkbenchDocument
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TransferRulesTest {
    /**
     * Other exceptions, including the AssertionError from fail, are not caught and fail the test.
     * The empty string after fail is never reached but gives the try expression a String value.
     */
    private fun code(action: () -> Unit): String = try {
        action()
        fail("not refused")
        ""
    } catch (error: WorkshopTransferError) {
        error.code
    }

    /**
     * A voltage source at the origin and a lamp 150 units to the right, each source pin wired to
     * the lamp pin of the same index.
     */
    private fun document(): WorkbenchDocument = WorkbenchDocument(title = "Probe").apply {
        val source = part(WorkbenchEditing.add(this, WBKind.voltage, WBPoint(0, 0)))!!
        val lamp = part(WorkbenchEditing.add(this, WBKind.lamp, WBPoint(150, 0)))!!
        WorkbenchEditing.connect(this, source.endpoint(0), lamp.endpoint(0))
        WorkbenchEditing.connect(this, source.endpoint(1), lamp.endpoint(1))
    }

    /**
     * Encodes the sample document, applies change to its Gson tree and serialises it again, so a
     * test can add, remove or retype one field of an otherwise valid file.
     */
    private fun encoded(change: (com.google.gson.JsonObject) -> Unit = {}): ByteArray =
        JsonParser.parseString(String(WorkshopDocumentCodec.encode(document()))).asJsonObject.also(change).toString().toByteArray()

    @Test
    fun readingAndParsingKeepTheirLimits() {
        // read accepts exactly MAX_BYTES and refuses one byte more. parse refuses an oversized
        // array on its own, so both steps enforce the limit.
        assertEquals(WorkshopTransfer.MAX_BYTES, WorkshopTransfer.read(ByteArrayInputStream(ByteArray(WorkshopTransfer.MAX_BYTES))).size)
        assertEquals("tooLarge", code { WorkshopTransfer.read(ByteArrayInputStream(ByteArray(WorkshopTransfer.MAX_BYTES + 1))) })
        assertEquals("tooLarge", code { WorkshopTransfer.parse(ByteArray(WorkshopTransfer.MAX_BYTES + 1)) })
        // deep(n) nests n objects, each holding the next under key a. Depth 128 parses and depth
        // 129 fails, so 128 is the deepest nesting allowed.
        val deep = { depth: Int -> ("{\"a\":".repeat(depth) + "1" + "}".repeat(depth)).toByteArray() }
        WorkshopTransfer.parse(deep(128))
        // Each of these is invalidJSON: a duplicate key, two top-level values, a top-level array,
        // a number too large for a double, NaN, and a byte that is not valid UTF-8 on its own.
        listOf(deep(129), "{\"a\":1,\"a\":2}".toByteArray(), "{} {}".toByteArray(), "[]".toByteArray(),
            "{\"a\":1e400}".toByteArray(), "{\"a\":NaN}".toByteArray(), byteArrayOf('{'.code.toByte(), 0xC3.toByte(), '}'.code.toByte()),
        ).forEach { assertEquals("invalidJSON", code { WorkshopTransfer.parse(it) }) }
    }

    @Test
    fun preparingAnImportChecksSchemaIdentityFieldsAndNumbers() {
        val first = WorkshopTransfer.prepare(encoded())
        val source = document()
        // A fresh export imports as schema 2 at revision 1, with every part's model and position
        // unchanged.
        assertEquals(2, first.sourceSchema)
        assertEquals(1L, first.document.revision)
        assertEquals(source.parts.map { it.model to it.position }, first.document.parts.map { it.model to it.position })
        // prepare adds an import receipt to extensions whose sourceHash equals the hash reported
        // on the prepared import.
        @Suppress("UNCHECKED_CAST") val receipt = first.document.extensions["emp.importReceipt"] as Map<String, Any?>
        assertEquals(first.sourceHash, receipt["sourceHash"])
        // A copy of a copy keeps the earlier receipt and gets a new id each time.
        val second = WorkshopTransfer.prepare(WorkshopDocumentCodec.encode(first.document.apply { revision = 7 }))
        @Suppress("UNCHECKED_CAST") val nested = second.document.extensions["emp.importReceipt"] as Map<String, Any?>
        assertEquals(first.document.id, nested["sourceID"])
        // The receipt names the copy's id and stores its revision as the string 7, with the first
        // receipt nested under previousReceipt.
        assertEquals("7", nested["sourceRevision"])
        assertEquals(receipt["sourceHash"], (nested["previousReceipt"] as Map<*, *>)["sourceHash"])
        assertNotEquals(first.document.id, second.document.id)

        // A missing schemaVersion and one given as the string "2" are both missingSchema; the
        // number 3 is unsupportedSchema.
        assertEquals("missingSchema", code { WorkshopTransfer.prepare(encoded { it.remove("schemaVersion") }) })
        assertEquals("missingSchema", code { WorkshopTransfer.prepare(encoded { it.addProperty("schemaVersion", "2") }) })
        assertEquals("unsupportedSchema", code { WorkshopTransfer.prepare(encoded { it.addProperty("schemaVersion", 3) }) })
        // Revision 0 and the id projekt-1 are refused as invalidIdentity, while the encoder's own
        // id and revision 1 pass.
        assertEquals("invalidIdentity", code { WorkshopTransfer.prepare(encoded { it.addProperty("revision", 0) }) })
        assertEquals("invalidIdentity", code { WorkshopTransfer.prepare(encoded { it.addProperty("id", "projekt-1") }) })
        // A fractional revision is refused as invalidJSON, not as an identity error.
        assertEquals("invalidJSON", code { WorkshopTransfer.prepare(encoded { it.addProperty("revision", 1.5) }) })
        // An unknown field deep in the tree is refused with a message naming its full path,
        // parts[0].position.z, in German quotation marks.
        val field = try { WorkshopTransfer.prepare(encoded { it["parts"].asJsonArray[0].asJsonObject["position"].asJsonObject.addProperty("z", 0) }); "" } catch (e: WorkshopTransferError) { e.message!! }
        assertTrue(field.contains("„parts[0].position.z“"))
        // A voltage literal with more digits than a double can hold is refused as inexactNumber
        // instead of being rounded to 12.
        assertEquals("inexactNumber", code {
            WorkshopTransfer.prepare(encoded { it["parts"].asJsonArray[0].asJsonObject["parameters"].asJsonObject.add("voltage", JsonParser.parseString("12.0000000000000000001")) })
        })
        // Giving the first wire a route of two points, (0,0) then (1,1), makes the file
        // invalidDocument.
        assertEquals("invalidDocument", code { WorkshopTransfer.prepare(encoded { it["wires"].asJsonArray[0].asJsonObject.add("points", JsonParser.parseString("[{\"x\":0,\"y\":0},{\"x\":1,\"y\":1}]")) }) })
    }

    /**
     * Migrates a schema 1 draft built from inline parts and wires, with a fixed source hash.
     */
    private fun legacy(parts: String, wires: String = "[]") = WorkshopLegacyImport.migrate(
        JsonParser.parseString("""{"schemaVersion": 1, "parts": $parts, "wires": $wires}""").asJsonObject, "hash")

    @Test
    fun legacyDraftsMapToVersionTwoParts() {
        val doc = legacy(
            """[{"id": "q", "kind": "source", "number": 1, "slot": 0, "vertical": true, "value": 9},
                {"id": "c", "kind": "capacitor", "number": 2, "slot": 1, "vertical": true, "value": 4.7},
                {"id": "s", "kind": "toggle", "number": 1, "slot": 2, "vertical": false, "value": 1},
                {"id": "r", "kind": "resistor", "number": 1, "slot": 3, "vertical": false, "value": 470}]""",
            """[{"id": "w1", "a": {"partID": "q", "index": 0}, "b": {"partID": "c", "index": 0}},
                {"id": "w2", "a": {"partID": "c", "index": 1}, "b": {"partID": "r", "index": 1}},
                {"id": "w3", "a": {"partID": "q", "index": 1}, "b": {"partID": "s", "index": 0}}]""",
        )
        // The migration is recorded as 1-to-2. The legacy kinds source and toggle become voltage
        // and switchDevice, and every model name ends in @1.
        assertEquals("1-to-2", doc.origin!!.migration)
        assertEquals(listOf(WBKind.voltage, WBKind.capacitor, WBKind.switchDevice, WBKind.resistor), doc.parts.map { it.kind })
        assertTrue(doc.parts.all { it.model.endsWith("@1") })
        // Slots 0 to 3 fill a two-column grid, x 80 and 240 and y 70 and 220, so slot 2 starts the
        // second row at (80, 220).
        assertEquals(listOf(WBPoint(80, 70), WBPoint(240, 70), WBPoint(80, 220), WBPoint(240, 220)), doc.parts.map { it.position })
        // vertical true gives zero quarter turns and vertical false gives three.
        assertEquals(listOf(0, 0, 3, 3), doc.parts.map { it.quarterTurns })
        assertEquals(9.0, doc.parts[0].number("voltage"), 0.0)
        // The capacitor value 4.7 is scaled by 1e-6 to 4.7e-6 capacitance, and the toggle's value
        // 1 becomes closed true.
        assertEquals(4.7e-6, doc.parts[1].number("capacitance"), 1e-18)
        assertEquals(true, doc.parts[2].parameters["closed"])
        assertEquals(470.0, doc.parts[3].number("resistance"), 0.0)
        // Wire ends become pin endpoints named p plus the legacy index, and each route starts and
        // ends at the points of its two endpoints.
        assertEquals(listOf(WBEndpoint.pin("q", "p0"), WBEndpoint.pin("c", "p1"), WBEndpoint.pin("q", "p1")), doc.wires.map { it.a })
        assertEquals(listOf(doc.point(doc.wires[0].a), doc.point(doc.wires[0].b)), listOf(doc.wires[0].points.first(), doc.wires[0].points.last()))
        // Each of the three wires gets its own legacyBundle.
        assertEquals(3, doc.wires.map { it.legacyBundle }.toSet().size)

        // Each of these single drafts is refused: a source of value 60, a part of kind lamp, a
        // value given as a string, and two parts sharing slot 0.
        listOf(
            """[{"id": "q", "kind": "source", "number": 1, "slot": 0, "vertical": true, "value": 60}]""",
            """[{"id": "q", "kind": "lamp", "number": 1, "slot": 0, "vertical": true, "value": 1}]""",
            """[{"id": "q", "kind": "source", "number": 1, "slot": 0, "vertical": true, "value": "9"}]""",
            """[{"id": "q", "kind": "source", "number": 1, "slot": 0, "vertical": true, "value": 9},
                {"id": "r", "kind": "resistor", "number": 1, "slot": 0, "vertical": true, "value": 9}]""",
        ).forEach { assertEquals("invalidDocument", code { legacy(it) }) }
        // A wire to pin index 2 of the source is refused.
        assertEquals("invalidDocument", code {
            legacy("""[{"id": "q", "kind": "source", "number": 1, "slot": 0, "vertical": true, "value": 9}, {"id": "r", "kind": "resistor", "number": 1, "slot": 1, "vertical": true, "value": 9}]""",
                """[{"id": "w", "a": {"partID": "q", "index": 2}, "b": {"partID": "r", "index": 0}}]""")
        })
    }

    @Test
    fun numbersKeepTheirShortestExactForm() {
        // number writes the shortest text that reads back as the same double. It keeps the sign of
        // negative zero, writes 4.7e-6 in plain digits and switches to exponent form for 1e300.
        assertEquals(listOf("0.1", "-0", "0", "12", "0.0000047", "1E+300"), listOf(0.1, -0.0, 0.0, 12.0, 4.7e-6, 1e300).map(WorkshopJSONPrecision::number))
        assertEquals("inexactNumber", code { WorkshopJSONPrecision.number(Double.NaN) })
        val tree = JsonParser.parseString("""{"parameters": {"r": 0.10, "list": [2.50]}, "position": {"x": 1.50}}""")
        // canonicalize rewrites numbers under parameters, also inside arrays, so 0.10 becomes 0.1
        // and 2.50 becomes 2.5. Position's 1.50 stays as written.
        assertEquals("""{"parameters":{"r":0.1,"list":[2.5]},"position":{"x":1.50}}""", WorkshopJSONPrecision.canonicalize(tree).toString())
        // 9007199254740993 is 2^53 + 1 and has no exact double, so under extensions it is refused
        // instead of being rounded.
        assertEquals("inexactNumber", code { WorkshopJSONPrecision.canonicalize(JsonParser.parseString("""{"extensions": {"n": 9007199254740993}}""")) })
    }

    @Test
    fun theExportProviderServesOnlyPlainNamesFromTheExportFolder() {
        val context = RuntimeEnvironment.getApplication()
        // The provider is built for the export authority. cache writes the bytes under a plain
        // name in the export folder and returns its content URI.
        val provider = Robolectric.buildContentProvider(ExportProvider::class.java).create(WorkshopExport.AUTHORITY).get()
        val uri = WorkshopExport.cache(context, "plan.svg", "<svg/>".toByteArray())
        // The MIME type follows the .svg ending. The query reports the display name and the byte
        // size, 6 for <svg/>.
        assertEquals("image/svg+xml", provider.getType(uri))
        provider.query(uri, null, null, null, null).use {
            it.moveToFirst()
            assertEquals("plan.svg", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(6L, it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        assertEquals("<svg/>", ParcelStreams.read(provider.openFile(uri, "r")))
        // secret.txt sits next to the export folder and can only be named through an encoded ../
        // step.
        File(context.cacheDir, "secret.txt").writeText("x")
        File(context.cacheDir, "export/.versteckt").writeText("x")
        // An encoded escape from the folder, a hidden name inside it and a missing file are each
        // refused with IllegalArgumentException.
        listOf("content://${WorkshopExport.AUTHORITY}/..%2Fsecret.txt", "content://${WorkshopExport.AUTHORITY}/.versteckt", "content://${WorkshopExport.AUTHORITY}/fehlt.pdf").forEach {
            try { provider.openFile(Uri.parse(it), "r"); fail(it) } catch (_: IllegalArgumentException) {}
        }
        // Opening a served file in write mode is refused as well.
        try { provider.openFile(uri, "w"); fail("write") } catch (_: IllegalArgumentException) {}
    }

    private object ParcelStreams {
        // The descriptor stays open: closing it needs java.io opened to Robolectric, which JDK 17 denies.
        fun read(descriptor: android.os.ParcelFileDescriptor) = String(java.io.FileInputStream(descriptor.fileDescriptor).readBytes())
    }
}
