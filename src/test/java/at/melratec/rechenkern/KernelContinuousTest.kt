/*
 * Runs the transient analysis on an RC circuit through SessionCommitOwner and checks
 * GaussLegendreStepper directly. The owner is first initialized with SimulationWorker's state;
 * control requests are then enqueued and settled one at a time by decideNext, each carrying the
 * owner's current sequence. Work advances by taking a permit, preparing it on the worker and
 * offering the result back. The stepper tests check the final step width and how a purely
 * resistive circuit is handled.
 */
package at.melratec.rechenkern

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.exp

class KernelContinuousTest {
    /**
     * V1 measures the capacitor voltage.
     */
    private val document = circuit(
        listOf("U1:voltage" to emptyMap(), "R1:resistor" to emptyMap(), "C1:capacitor" to mapOf("capacitance" to 1e-6), "V1:voltmeter" to emptyMap()),
        listOf("U1.p0-R1.p0", "R1.p1-C1.p0", "C1.p1-U1.p1", "V1.p0-C1.p0", "V1.p1-C1.p1"),
    )

    @Test
    fun rcChargeFollowsItsExponential() {
        val owner = SessionCommitOwner(document)
        owner.initialize(SimulationWorker.initialize(document, WBAnalysisKind.transient, NumericalBudget()))
        // The request stays pending until decideNext settles it; resume(0.005) asks for a run to t
        // = 5 ms.
        val receipt = owner.enqueue(WBControlRequest(owner.ownerID, 1, owner.sequence, owner.context, WBControlAction.resume(0.005), WBMonotonicClock.now))
        assertEquals(WBControlCode.pending, receipt.code)
        assertEquals(WBControlCode.applied, owner.decideNext()!!.code)
        // A request that still expects the old sequence is refused.
        owner.enqueue(WBControlRequest(owner.ownerID, 2, owner.sequence - 1, owner.context, WBControlAction.step, WBMonotonicClock.now))
        assertEquals(WBControlCode.staleVersion, owner.decideNext()!!.code)
        // Each pass takes a permit, prepares a batch and offers it back, until the owner leaves
        // the running state.
        while (owner.runState == WBRunState.running) owner.offer(SimulationWorker.prepare(owner.permit(64)!!))
        val snapshot = owner.snapshot()
        assertEquals(WBRunState.ended, snapshot.state)
        // 12 V through 1 kΩ into 1 µF: τ = 1 ms.
        val plot = snapshot.plots.getValue(document.labelled("V1").id)
        // The run must end exactly on the requested 5 ms.
        assertEquals(0.005, plot.last().time, 0.0)
        assertTrue(plot.size > 10)
        // Every sample must lie on 12(1 − e^(−t/τ)); for example, t = 1 ms gives about 7.585 V.
        plot.forEach { assertEquals(12.0 * (1 - exp(-it.time / 0.001)), it.value, 1e-6) }
    }

    @Test
    fun aBatchStillRunningAfterTwoPausesKeepsNewWorkOutUntilItReturns() {
        val owner = SessionCommitOwner(document)
        owner.initialize(SimulationWorker.initialize(document, WBAnalysisKind.transient, NumericalBudget()))
        fun control(ordinal: Long, action: WBControlAction) {
            owner.enqueue(WBControlRequest(owner.ownerID, ordinal, owner.sequence, owner.context, action, WBMonotonicClock.now))
            assertEquals(WBControlCode.applied, owner.decideNext()!!.code)
        }
        control(1, WBControlAction.resume(0.005))
        // This permit is held and never offered back, which stands for a batch that is still being
        // computed.
        val running = owner.permit()!!
        control(2, WBControlAction.pause)
        control(3, WBControlAction.resume(0.005))
        control(4, WBControlAction.pause)
        control(5, WBControlAction.resume(0.005))
        // While that batch is outstanding, no new permit is issued, even after several pause and
        // resume cycles.
        assertNull(owner.permit())
        owner.discardPermit(running.token)
        assertNotNull(owner.permit())
    }

    @Test
    fun stepperLandsOnTheEndAndRejectsTooWideSteps() {
        val state = SimulationWorker.initialize(document, WBAnalysisKind.transient, NumericalBudget())
        // The third argument is the first step width and the fourth the end time: a width of 1.0
        // is cut to the 2 µs end, so the two halves end at 1 µs and 2 µs.
        val step = GaussLegendreStepper.step(state.reduction, state.point, 1.0, 2e-6, NumericalBudget())
        assertEquals(2e-6, step.rightHalf.time, 0.0)
        assertEquals(1e-6, step.leftHalf.time, 1e-20)
        // A first width of 0.2 s is far above what the tolerance allows, so it is retried narrower.
        val wide = GaussLegendreStepper.step(state.reduction.copy(maximumStep = 1.0), state.point, 0.2, 1.0, NumericalBudget())
        assertTrue(wide.attempts > 1 && wide.width < 0.2 && wide.normalizedError <= 1.0)
    }

    @Test
    fun purelyResistiveCircuitOnlyAdvancesTime() {
        val resistive = circuit(listOf("U1:voltage" to emptyMap(), "R1:resistor" to emptyMap()), listOf("U1.p0-R1.p0", "R1.p1-U1.p1"))
        val state = SimulationWorker.initialize(resistive, WBAnalysisKind.transient, NumericalBudget())
        // Without a capacitor there are no state variables, so a step only moves the time forward
        // by the full 1e-4 s.
        assertEquals(0, state.reduction.dimension)
        val step = GaussLegendreStepper.step(state.reduction, state.point, 1e-4, 1.0, NumericalBudget())
        assertEquals(1e-4, step.rightHalf.time, 0.0)
        assertTrue(step.rightHalf.state.contentEquals(state.point.state))
    }
}
