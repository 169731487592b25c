/*
 * Builds every WBKind from its defaults and checks that validation accepts it, that the model name
 * maps back to the kind, and that the pins and numeric fields match the registry record. It then
 * changes one property at a time and expects validation to refuse it with a specific WBError code.
 */
package at.melratec.rechenkern

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class KernelRegistryTest {
    @Test
    fun everyKindIsMadeFromItsDefaultsAndHasItsFields() {
        // Each part is labelled with its kind's prefix plus 1. Every parameter field defined for
        // the kind must read as a finite number.
        for (kind in WBKind.entries) {
            val part = WorkbenchModelRegistry.make(kind, "${kind.prefix}1")
            WorkbenchModelRegistry.validate(part)
            assertEquals(kind, WorkbenchModelRegistry.kind(part.model))
            assertEquals(part.pinIDs.size, WorkbenchModelRegistry.records.getValue(kind).localPins.size)
            WBParameterDefinition.fields(kind).forEach { assertTrue(part.number(it.id).isFinite()) }
        }
        // Every environmental quantity has exactly three sensor fields. Workshop scope model IDs
        // and models must match in count.
        WBEnvironmentalQuantity.entries.forEach { assertEquals(3, WBParameterDefinition.sensorFields(it).size) }
        assertEquals(WorkshopScope.modelIDs.size, WorkshopScope.models.size)
        // The legacy "@1" name still finds a non-meter kind.
        assertEquals(WBKind.resistor, WorkbenchModelRegistry.kind(WBKind.resistor.model.replace("@2", "@1")))
    }

    @Test
    fun validationRejectsBadParameters() {
        val relay = WorkbenchModelRegistry.make(WBKind.relay, "K1")
        // Pickup must lie above the release current.
        relay.parameters = relay.parameters + ("pickupCurrent" to relay.number("releaseCurrent") / 2)
        assertEquals("invalidParameter", assertThrows(WBError::class.java) { WorkbenchModelRegistry.validate(relay) }.code)
        val button = WorkbenchModelRegistry.make(WBKind.pushButton, "S1")
        // Storing pressed as the text "true" fails with the same code as the relay's bad current.
        button.parameters = button.parameters + ("pressed" to "true")
        assertEquals("invalidParameter", assertThrows(WBError::class.java) { WorkbenchModelRegistry.validate(button) }.code)
        // Document-level validate also reaches parts inside a circuit, here a resistor set to
        // zero.
        val document = circuit(listOf("R1:resistor" to emptyMap()), emptyList())
        document.labelled("R1").parameters = mapOf("resistance" to 0.0)
        assertEquals("invalidParameter", assertThrows(WBError::class.java) { document.validate() }.code)
        val wrongPins = WorkbenchModelRegistry.make(WBKind.resistor, "R2").apply { pinIDs = listOf("p0", "p1", "p2") }
        // A resistor with three pins is reported as invalidEndpoint, not invalidParameter.
        assertEquals("invalidEndpoint", assertThrows(WBError::class.java) { WorkbenchModelRegistry.validate(wrongPins) }.code)
    }
}
