/*
 * Decodes a one-template JSON catalogue from bytes and instantiates it into a labelled, wired
 * document. The tests also check that an unknown template ID, a wrong schema version or a wire to
 * a missing pin fails with its WBError code.
 */
package at.melratec.rechenkern

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class KernelTemplateTest {
    /**
     * The catalogue holds switch S1, with its pin p1 wired to lamp E1's pin p0, under template id
     * "lamp".
     */
    private val json = templateJSON(listOf("S1:switchDevice" to emptyMap(), "E1:lamp" to emptyMap()), listOf("S1.p1-E1.p0"), id = "lamp")

    @Test
    fun instantiateLabelsPartsAndRoutesWires() {
        val document = WorkbenchTemplateCatalog.decode(json.toByteArray()).instantiate("lamp")
        assertEquals(listOf("S1", "E1"), document.parts.map { it.label })
        val wire = document.wires.single()
        // A routed wire begins at endpoint a's point and ends at endpoint b's point.
        assertEquals(document.point(wire.a), wire.points.first())
        assertEquals(document.point(wire.b), wire.points.last())
        // The instantiated document records its template id in its extensions.
        assertEquals("lamp", (document.extensions["template"] as Map<*, *>)["id"])
        assertEquals("unknownTemplate", assertThrows(WBError::class.java) {
            WorkbenchTemplateCatalog.decode(json.toByteArray()).instantiate("other")
        }.code)
    }

    @Test
    fun decodeRejectsBadCatalogues() {
        // These text replacements only change anything if templateJSON writes compact JSON with no
        // space after the colon. Only schemaVersion 1 is accepted.
        val wrongSchema = json.replace("\"schemaVersion\":1", "\"schemaVersion\":2")
        assertEquals("unsupportedSchema", assertThrows(WBError::class.java) { WorkbenchTemplateCatalog.decode(wrongSchema.toByteArray()) }.code)
        // A wire to pin p9, which the switch does not have, is reported as invalidEndpoint.
        val unknownPin = json.replace("\"pin\":\"p1\"", "\"pin\":\"p9\"")
        assertEquals("invalidEndpoint", assertThrows(WBError::class.java) {
            WorkbenchTemplateCatalog.decode(unknownPin.toByteArray()).instantiate("lamp")
        }.code)
    }
}
