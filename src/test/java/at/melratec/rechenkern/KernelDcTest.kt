/*
 * Checks WorkbenchDC.evaluate on small circuits: meter readings keyed by part id, lamp power and
 * brightness, and the diagnosis it returns when no ordinary operating point exists.
 */
package at.melratec.rechenkern

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KernelDcTest {
    /**
     * S1 sits in series with the R1–R2 divider, V1 measures across R2, and the lamp is wired
     * directly across the source, so it is independent of the switch.
     */
    private fun divider(closed: Boolean) = circuit(
        listOf("U1:voltage" to emptyMap(), "S1:switchDevice" to mapOf("closed" to closed),
            "R1:resistor" to emptyMap(), "R2:resistor" to mapOf("resistance" to 3000.0),
            "V1:voltmeter" to emptyMap(), "E1:lamp" to emptyMap()),
        listOf("U1.p0-S1.p0", "S1.p1-R1.p0", "R1.p1-R2.p0", "R2.p1-U1.p1", "V1.p0-R2.p0", "V1.p1-R2.p1",
            "E1.p0-U1.p0", "E1.p1-U1.p1"),
    )

    @Test
    fun operatingPointGivesReadingsAndLamps() {
        val document = divider(true)
        val result = WorkbenchDC.evaluate(document)
        assertNull(result.diagnosis)
        // The voltage source drives p0 positive: 12 V over 1 kΩ + 3 kΩ leaves 9 V across R2.
        assertEquals(9.0, result.readings.getValue(document.labelled("V1").id).value!!, 1e-6)
        val lamp = result.lamps.getValue(document.labelled("E1").id)
        // Across the 12 V source, the lamp must draw 5 W and show full brightness.
        assertEquals(5.0, lamp.power, 1e-6)
        assertEquals(1.0, lamp.brightness, 1e-9)
        // An open switch leaves the divider without current.
        val open = divider(false)
        assertEquals(0.0, WorkbenchDC.evaluate(open).readings.getValue(open.labelled("V1").id).value!!, 1e-9)
    }

    @Test
    fun idealLoopIsDiagnosedAsShortCircuit() {
        // With the closed switch directly across the source, the loop has no resistance, and S1
        // must be among the parts named in the diagnosis.
        val document = circuit(listOf("U1:voltage" to emptyMap(), "S1:switchDevice" to mapOf("closed" to true)),
            listOf("U1.p0-S1.p0", "S1.p1-U1.p1"))
        val result = WorkbenchDC.evaluate(document)
        assertEquals(WBDiagnosis.Kind.shortCircuit, result.diagnosis!!.kind)
        assertTrue(document.labelled("S1").id in result.diagnosis!!.partIDs)
    }

    @Test
    fun logicPartsNeedTheTimeline() {
        // A lone NOT gate makes DC evaluation report unavailable rather than a reading.
        val document = circuit(listOf("N1:logicNot" to emptyMap()), emptyList())
        assertEquals(WBDiagnosis.Kind.unavailable, WorkbenchDC.evaluate(document).diagnosis!!.kind)
    }
}
