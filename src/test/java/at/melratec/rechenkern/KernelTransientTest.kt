package at.melratec.rechenkern

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KernelTransientTest {
    @Test
    fun relayPullsInAfterItsDelayAndRestartStartsOver() {
        val document = circuit(
            listOf("U1:voltage" to emptyMap(), "K1:relay" to emptyMap(), "E1:lamp" to emptyMap()),
            listOf("U1.p0-K1.p0", "K1.p1-U1.p1", "U1.p0-K1.p2", "K1.p4-E1.p0", "E1.p1-U1.p1"),
        )
        val relay = document.labelled("K1").id
        val lamp = document.labelled("E1").id
        val engine = WBTransientEngine(document)
        assertFalse(engine.snapshot().relays.getValue(relay).contactClosed)
        // 12 V over the 400 Ω coil gives 30 mA, above the 20 mA pickup; the contact follows after 10 ms.
        val early = engine.advance(0.005)
        assertTrue(early.relays.getValue(relay).excited)
        assertFalse(early.relays.getValue(relay).contactClosed)
        val frame = engine.advance(0.045)
        assertEquals(0.05, frame.time, 1e-9)
        assertEquals(0.03, frame.relays.getValue(relay).current, 1e-4)
        assertTrue(frame.relays.getValue(relay).contactClosed)
        // The 0.05 Ω contact takes a little of the 12 V, so the lamp glows just below full power.
        assertEquals(1.0, frame.lamps.getValue(lamp).brightness, 0.01)
        engine.restart()
        assertEquals(0.0, engine.time, 0.0)
        assertFalse(engine.snapshot().relays.getValue(relay).contactClosed)
    }
}
