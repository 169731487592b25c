/*
 * Checks that a decoded document survives a Gson round trip through WorkbenchJSON, and that
 * decoding rejects documents whose geometry or schema version is not accepted.
 */
package at.melratec.rechenkern

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class KernelDocumentTest {
    private val document = circuit(
        listOf("U1:voltage" to emptyMap(), "R1:resistor" to mapOf("resistance" to 470.0)),
        listOf("U1.p0-R1.p0", "R1.p1-U1.p1"),
    )

    @Test
    fun jsonRoundTripKeepsTheDocument() {
        val text = WorkbenchJSON.gson.toJson(document)
        assertEquals(document, WorkbenchJSON.document(text))
        // The object form of an endpoint decodes as well.
        val nested = text.replace(Regex("\"a\":\\{\"part\":\"([^\"]+)\",\"pin\":\"([^\"]+)\"\\}"), "\"a\":{\"pin\":{\"part\":\"$1\",\"pin\":\"$2\"}}")
        assertEquals(document.wires, WorkbenchJSON.document(nested).wires)
    }

    @Test
    fun decodingValidates() {
        // deepCopy leaves the shared document untouched; moving U1 without moving its wires must
        // make decoding fail with invalidEndpoint.
        val moved = document.deepCopy().apply { parts[0].position = WBPoint(15, 15) }
        assertEquals("invalidEndpoint", assertThrows(WBError::class.java) { WorkbenchJSON.document(WorkbenchJSON.gson.toJson(moved)) }.code)
        // This assumes the serialized schemaVersion is 2; raising it to 3 must be refused with
        // documentLimit.
        val unknown = WorkbenchJSON.gson.toJson(document).replace("\"schemaVersion\":2", "\"schemaVersion\":3")
        assertEquals("documentLimit", assertThrows(WBError::class.java) { WorkbenchJSON.document(unknown) }.code)
    }
}
