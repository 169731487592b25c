/*
 * Records one shared capture and checks scope acquisition, analysis and spectrum against it. A
 * scope across the generator's load is armed on a rising 0 V edge, and the transient engine is
 * stepped in 0.05 s frames up to one second. Each frame is passed to the acquisition as a sample
 * batch. The lazy recording is built once and reused by all three tests, which only read it.
 */
package at.melratec.rechenkern

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.sqrt

class KernelScopeTest {
    companion object {
        /** A 10 Hz sine of 5 V amplitude into 1 kΩ, recorded by a scope and acquired on a rising 0 V edge. */
        private val recorded: Pair<WBScopeAcquisition, String> by lazy {
            val document = circuit(
                listOf("G1:signalVoltage" to mapOf("waveform" to "sine", "frequency" to 10.0), "R1:resistor" to emptyMap(),
                    "O1:scope" to emptyMap()),
                listOf("G1.p0-R1.p0", "R1.p1-G1.p1", "O1.p0-R1.p0", "O1.p1-R1.p1"),
            )
            val scope = document.labelled("O1").id
            val engine = WBTransientEngine(document)
            val acquisition = WBScopeAcquisition()
            val context = WBScopeAcquisitionContext(document.id, document.revision, 0)
            // Pretrigger 0.1 s plus posttrigger 0.5 s gives the 0.6 s window asserted later.
            // Arming happens at time 0 before any frame.
            acquisition.arm(WBScopeAcquisitionConfiguration(scope, level = 0.0, pretrigger = 0.1, posttrigger = 0.5, maximumGap = 0.01),
                context, listOf(WBScopeChannel(scope, "O1", "V")), 0.0)
            // The 1e-9 margin keeps rounding in the summed 0.05 s steps from adding a 21st frame
            // just below 1.0 s.
            while (engine.time < 1.0 - 1e-9) {
                val frame = engine.advance(0.05, true)
                // Samples the frame carries are merged first, then the frame's final scope reading
                // is appended under the scope ID. That reading must not be null.
                val batch = WBScopeSampleBatch(frame.acquisitionSamples?.sourceStartTime)
                frame.acquisitionSamples?.let(batch::merge)
                batch.append(WBSample(frame.time, frame.readings.getValue(scope).value!!), scope)
                acquisition.ingest(batch, context, frame.time)
            }
            // The scope part's ID doubles as the ID of its trace in the snapshot.
            acquisition to scope
        }
    }

    @Test
    fun acquisitionCompletesAroundTheTrigger() {
        val (acquisition, scope) = recorded
        assertEquals(WBScopeAcquisitionState.complete, acquisition.state)
        val snapshot = acquisition.snapshot!!
        // 0.1 s pretrigger + 0.5 s posttrigger = 0.6 s.
        assertEquals(0.6, snapshot.window.duration, 1e-9)
        assertEquals(0.0, snapshot.trigger.after.value, 0.2)
        val samples = snapshot.traces.single { it.id == scope }.samples
        // The trace must reach within 2 ms of both window edges.
        assertTrue(samples.first().time <= snapshot.window.start + 0.002 && samples.last().time >= snapshot.window.end - 0.002)
    }

    @Test
    fun analysisReadsTheSine() {
        val snapshot = recorded.first.snapshot!!
        val samples = snapshot.traces.single().samples
        val window = WBScopeWindow(samples.first().time, samples.last().time)
        val statistics = WorkbenchScopeAnalysis.statistics(samples, window, 0.01)
        // A sine of 5 V amplitude peaks at 5 V and has an RMS of 5/√2 ≈ 3.54 V.
        assertEquals(5.0, statistics.maximum, 0.05)
        assertEquals(5.0 / sqrt(2.0), statistics.rms, 0.1)
        assertEquals(10.0, WorkbenchScopeAnalysis.periodicity(samples, window, 0.01).frequency, 0.05)
        // A trace compared with itself has zero phase.
        assertEquals(0.0, WorkbenchScopeAnalysis.phase(samples, samples, window, 0.01), 1e-6)
        val near = WorkbenchScopeAnalysis.cursor(samples, snapshot.trigger.time, window)!!
        assertEquals(snapshot.trigger.time, near.time, 0.002)
        assertNotNull(WorkbenchScopeAnalysis.trigger(samples, 0.0, WBScopeEdge.rising, window, 0.01))
        // Splitting on CRLF yields the header, one row per sample and one further part, hence
        // samples.size + 2.
        val csv = WorkbenchScopeAnalysis.csv(snapshot.traces, window).split("\r\n")
        assertEquals("channel_id,channel,time_s,value,unit", csv.first())
        assertEquals(samples.size + 2, csv.size)
        // Reversed samples run backwards in time and make statistics throw WBScopeIssue.
        assertThrows(WBScopeIssue::class.java) { WorkbenchScopeAnalysis.statistics(samples.reversed(), window, 0.01) }
    }

    @Test
    fun spectrumPeaksAtTheSignalFrequency() {
        val samples = recorded.first.snapshot!!.traces.single().samples
        val spectrum = WorkbenchScopeSpectrum.calculate(samples, WBScopeWindow(samples.first().time, samples.last().time), 0.01)
        // The tolerance is one bin spacing, so a peak in the neighbouring bin still passes.
        assertEquals(10.0, spectrum.strongestBin!!.frequency, spectrum.frequencySpacing)
        // A full-cycle sine averages close to 0 V.
        assertEquals(0.0, spectrum.mean, 0.1)
    }
}
