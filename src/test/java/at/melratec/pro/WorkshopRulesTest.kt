/*
 * Tests the app-side workshop layer on top of kernel documents: editing helpers that add, connect
 * and move parts, the viewport that maps document units to pixels, flow-point placement along
 * wires, touch gestures on the circuit canvas, spectrum selection, the scope analysis session and
 * the runtime's failure reporting. Each test builds its own WorkbenchDocument, drives one
 * component directly and asserts on the parts, wires or callbacks it produces. The canvas and
 * analysis tests record callbacks in lists so the test decides when and in what order results
 * arrive.
 */
package at.melratec.pro

import android.os.SystemClock
import android.view.MotionEvent
import at.melratec.rechenkern.WBEndpoint
import at.melratec.rechenkern.WBError
import at.melratec.rechenkern.WBFlowField
import at.melratec.rechenkern.WBMeasurement
import at.melratec.rechenkern.WBMeasurementStatus
import at.melratec.rechenkern.WBSample
import at.melratec.rechenkern.WBScopeSpectrum
import at.melratec.rechenkern.WBScopeWindow
import at.melratec.rechenkern.WBSpectrumBin
import at.melratec.rechenkern.WBTransientFrame
import at.melratec.rechenkern.WBKind
import at.melratec.rechenkern.WBPart
import at.melratec.rechenkern.WBPoint
import at.melratec.rechenkern.WorkbenchDocument
import at.melratec.rechenkern.WorkbenchGeometry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors

/**
 * Robolectric supplies the application context, view layout and MotionEvent that the canvas tests
 * need.
 */
@RunWith(RobolectricTestRunner::class)
class WorkshopRulesTest {
    /**
     * Parts are 120 units apart on the x axis, and callers destructure them as r1, r2 in insertion
     * order.
     */
    private fun twoResistors() = WorkbenchDocument().apply {
        WorkbenchEditing.add(this, WBKind.resistor, WBPoint(0, 0))
        WorkbenchEditing.add(this, WBKind.resistor, WBPoint(120, 0))
    }

    @Test
    fun addSnapsToTheGridAndTakesTheLowestFreeLabel() {
        val doc = WorkbenchDocument()
        // Snapping rounds each coordinate to the nearest multiple of 15: 8 → 15 and -22 → -15.
        val first = WorkbenchEditing.add(doc, WBKind.resistor, WBPoint(8, -22))
        assertEquals(WBPoint(15, -15), doc.part(first)!!.position)
        WorkbenchEditing.add(doc, WBKind.resistor, WBPoint())
        WorkbenchEditing.add(doc, WBKind.resistor, WBPoint())
        // Removing R2 by hand leaves R1 and R3, so the next resistor must reuse R2 rather than
        // take R4; the lamp's letter has no parts yet, so it starts at E1.
        doc.parts.removeAll { it.label == "R2" }
        assertEquals("R2", doc.part(WorkbenchEditing.add(doc, WBKind.resistor, WBPoint()))!!.label)
        assertEquals("E1", doc.part(WorkbenchEditing.add(doc, WBKind.lamp, WBPoint()))!!.label)
    }

    @Test
    fun connectRoutesBetweenThePinsIgnoresSelfJoinsAndRejectsOverlaps() {
        val doc = twoResistors()
        val (r1, r2) = doc.parts
        // Joining a pin to itself must add nothing and must not throw.
        WorkbenchEditing.connect(doc, r1.endpoint(0), r1.endpoint(0))
        assertTrue(doc.wires.isEmpty())
        WorkbenchEditing.connect(doc, r1.endpoint(0), r2.endpoint(0))
        val wire = doc.wires.single()
        assertEquals(WorkbenchGeometry.port(r1, 0), wire.points.first())
        assertEquals(WorkbenchGeometry.port(r2, 0), wire.points.last())
        // This returns normally only if the generated route passes the geometry checks.
        WorkbenchGeometry.validateRoute(wire.points)
        // The same pin pair given in reverse order counts as a collision, and the failed call
        // leaves the wire list unchanged.
        val error = assertThrows(WBError::class.java) { WorkbenchEditing.connect(doc, r2.endpoint(0), r1.endpoint(0)) }
        assertEquals("collision", error.code)
        assertEquals(1, doc.wires.size)
    }

    @Test
    fun moveReroutesAttachedWiresShiftsWholeSelectionsAndRotatesInPlace() {
        val doc = twoResistors()
        val (r1, r2) = doc.parts
        WorkbenchEditing.connect(doc, r1.endpoint(0), r2.endpoint(0))
        // r2 moves from (120, 0) to (150, 60), and the wire's ends must follow both ports.
        WorkbenchEditing.move(doc, setOf(r2.id), WBPoint(30, 60))
        assertEquals(WBPoint(150, 60), r2.position)
        assertEquals(WorkbenchGeometry.port(r1, 0), doc.wires[0].points.first())
        assertEquals(WorkbenchGeometry.port(r2, 0), doc.wires[0].points.last())
        val before = doc.wires[0].points
        // When both ends move together, every route point is shifted by the same delta instead of
        // being rerouted.
        WorkbenchEditing.move(doc, setOf(r1.id, r2.id), WBPoint(-15, 15))
        assertEquals(before.map { it + WBPoint(-15, 15) }, doc.wires[0].points)
        // A zero delta with a turn of -1 rotates in place: quarterTurns wraps from 0 to 3, and the
        // position stays at the (-15, 15) left by the previous move.
        WorkbenchEditing.move(doc, setOf(r1.id), WBPoint(), -1)
        assertEquals(3, r1.quarterTurns)
        assertEquals(WBPoint(-15, 15), r1.position)
        doc.validate()
        assertThrows(WBError::class.java) { WorkbenchEditing.move(doc, setOf("missing"), WBPoint(15, 0)) }
    }

    @Test
    fun viewportFitsTheDocumentAndZoomKeepsThePivotWithinItsRange() {
        // A part of unknown model has the default ports (0, -30) and (0, 30).
        val doc = WorkbenchDocument(parts = mutableListOf(WBPart(model = "unknown", position = WBPoint(100, 100)), WBPart(model = "unknown", position = WBPoint(280, 100))))
        val viewport = CircuitViewport()
        viewport.fit(doc, 400.0, 400.0)
        // Span 180 + margin 90 = 270 over 360 px.
        assertEquals(360.0 / 270.0, viewport.scale, 1e-9)
        // The parts' x range 100..280 and the ports' y range 70..130 centre on (190, 100), which
        // lands on the centre of the 400 × 400 view.
        assertEquals(CircuitPoint(200.0, 200.0), viewport.screen(WBPoint(190, 100)))
        // Zooming twice about the same screen point must keep the document point under it fixed.
        viewport.zoom(2.0, 50.0, 80.0)
        val pivot = viewport.document(50.0, 80.0)
        viewport.zoom(1.5, 50.0, 80.0)
        assertEquals(pivot.x, viewport.document(50.0, 80.0).x, 1e-9)
        assertEquals(pivot.y, viewport.document(50.0, 80.0).y, 1e-9)
        // A factor of 100 must stop at the scale's upper bound, and fitting an empty document
        // afterwards must leave the scale unchanged.
        viewport.zoom(100.0, 0.0, 0.0)
        assertEquals(3.466666666666667, viewport.scale, 1e-12)
        viewport.fit(WorkbenchDocument(), 400.0, 400.0)
        assertEquals(3.466666666666667, viewport.scale, 1e-12)
    }

    @Test
    fun flowPointsSpeedUpWithCurrentAndSlideAlongTheWire() {
        // Expected speeds at zero current, at a small negative current and at a large current.
        assertEquals(8.0, CircuitFlowPoints.speed(0.0), 1e-9)
        assertEquals(74.0, CircuitFlowPoints.speed(-0.001), 1e-9)
        assertEquals(140.0, CircuitFlowPoints.speed(5.0), 1e-9)
        val path = listOf(WBPoint(0, 0), WBPoint(30, 0), WBPoint(30, 30))
        // On the 60-unit polyline, the points sit at arc lengths 11, 27, 43 and 59, 16 units
        // apart; an offset of -5 therefore appears as 11, and 43 lands 13 units into the vertical
        // segment.
        assertEquals(listOf(CircuitPoint(11.0, 0.0), CircuitPoint(27.0, 0.0), CircuitPoint(30.0, 13.0), CircuitPoint(30.0, 29.0)),
            CircuitFlowPoints.positions(path, 0.5, -5.0))
        // A vanishing or NaN value yields no points at all, not an error.
        assertTrue(CircuitFlowPoints.positions(path, 1e-10, 0.0).isEmpty())
        assertTrue(CircuitFlowPoints.positions(path, Double.NaN, 0.0).isEmpty())
    }

    @Test
    fun canvasGesturesSelectMoveConnectAndSwitch() {
        val doc = twoResistors()
        val (r1, r2) = doc.parts
        // The layout gives the canvas an 800 × 600 size, so hit testing works without a window.
        val canvas = CircuitCanvas(RuntimeEnvironment.getApplication()).apply { setEditable(true); layout(0, 0, 800, 600) }
        val moves = mutableListOf<Pair<String, WBPoint>>()
        val wires = mutableListOf<Pair<WBEndpoint, WBEndpoint>>()
        canvas.setOnMove { id, delta -> moves += id to delta }
        canvas.setOnConnect { a, b -> wires += a to b }
        canvas.show(WorkshopSnapshot.uncalculated(doc))
        // This viewport is fitted the same way as the canvas, so the test can turn document points
        // into the screen points the canvas expects.
        val viewport = CircuitViewport().apply { fit(doc, 800.0, 600.0) }
        val r1Centre = viewport.screen(r1.position)
        canvas.touch(MotionEvent.ACTION_DOWN, r1Centre)
        canvas.touch(MotionEvent.ACTION_UP, r1Centre)
        assertEquals(r1.id, canvas.selectedID)
        // A drag of (31, -14) document units is reported as the snapped delta (30, -15).
        canvas.drag(r1Centre, CircuitPoint(r1Centre.x + 31 * viewport.scale, r1Centre.y - 14 * viewport.scale))
        assertEquals(listOf(r1.id to WBPoint(30, -15)), moves)
        // A drag that starts on a pin and ends on another pin is reported as a connection, not as
        // a move.
        canvas.drag(viewport.screen(WorkbenchGeometry.port(r1, 1)), viewport.screen(WorkbenchGeometry.port(r2, 1)))
        assertEquals(listOf(r1.endpoint(1) to r2.endpoint(1)), wires)
        // A tap on empty space near the corner clears the selection.
        canvas.touch(MotionEvent.ACTION_DOWN, CircuitPoint(5.0, 5.0))
        canvas.touch(MotionEvent.ACTION_UP, CircuitPoint(5.0, 5.0))
        assertNull(canvas.selectedID)
        // With edits disabled, the same drag reports no move, so the list keeps its single entry.
        canvas.setEditsEnabled(false)
        canvas.drag(r1Centre, CircuitPoint(r1Centre.x + 90, r1Centre.y))
        assertEquals(1, moves.size)

        val switched = mutableListOf<String>()
        val circuit = WorkbenchDocument().apply { WorkbenchEditing.add(this, WBKind.switchDevice, WBPoint(0, 0)) }
        // This canvas is never made editable, yet a tap on the switch must still be reported
        // through the switch callback with the part's id.
        val viewer = CircuitCanvas(RuntimeEnvironment.getApplication()).apply { setOnSwitch { switched += it }; layout(0, 0, 800, 600) }
        viewer.show(WorkshopSnapshot.uncalculated(circuit))
        val centre = CircuitViewport().apply { fit(circuit, 800.0, 600.0) }.screen(WBPoint(0, 0))
        viewer.touch(MotionEvent.ACTION_DOWN, centre)
        viewer.touch(MotionEvent.ACTION_UP, centre)
        assertEquals(listOf(circuit.parts[0].id), switched)
    }

    @Test
    fun spectrumSelectionStartsOnThePeakStaysInRangeAndFollowsTheChannel() {
        // The bin magnitudes are 1, 3 and 2, so the selection starts on bin 2.
        val spectrum = WBScopeSpectrum(listOf(WBSpectrumBin(1, 10.0, 1.0), WBSpectrumBin(2, 20.0, 3.0), WBSpectrumBin(3, 30.0, 2.0)),
            0.0, WBScopeWindow(0.0, 0.1), 0.001, false, 0, 100)
        val chosen = SpectrumSelection(spectrum, "a")
        assertEquals(2, chosen.index)
        // Out-of-range requests clamp to the first and last bin numbers.
        assertEquals(3, chosen.choosing(9, spectrum, "a").index)
        assertEquals(1, chosen.choosing(-4, spectrum, "a").index)
        // Reconciling with a different channel restarts on the peak bin and adopts the new
        // channel.
        assertEquals(SpectrumSelection("b", 2), SpectrumSelection("a", 3).reconciled(spectrum, "b"))
        // When either value is NaN, both halves of the pair render as a dash.
        assertEquals("— · —", ScopeAcquisitionText.pair(Double.NaN, 1.0).let { "${it.first} · ${it.second}" })
    }

    @Test
    fun analysisSessionAnalysesTheLiveTraceAndDropsCancelledResults() {
        val doc = WorkbenchDocument().apply { WorkbenchEditing.add(this, WBKind.scope, WBPoint()) }
        val scope = doc.parts[0]
        // 2001 samples of a 5 V, 100 Hz sine taken at 20 kHz, covering 0.1 s.
        val samples = (0..2000).map { WBSample(it / 20000.0, 5 * kotlin.math.sin(2 * Math.PI * 100 * it / 20000.0)) }
        val live = WorkshopSnapshot(doc, WBTransientFrame(doc.id, doc.revision, 0.1, mapOf(scope.id to WBMeasurement(0.0, WBMeasurementStatus.defined, "V")), WBFlowField(null)),
            mapOf(scope.id to samples))
        val queued = mutableListOf<() -> Unit>()
        val worker = Executors.newSingleThreadExecutor()
        // Main-thread deliveries are only queued here, so results reach the session only when the
        // test runs them.
        val session = ScopeAnalysisSession(worker) { queued += it }
        // A null snapshot produces the "not calculable" message and no analysis.
        session.capture(null, true)
        assertEquals("Die aktuelle Schaltung ist nicht berechenbar.", session.message)
        session.capture(live, true)
        assertEquals(scope.id, session.selectedID)
        assertEquals(WBScopeWindow(0.0, 0.1), session.window)
        assertTrue(session.busy)
        // Waiting for an empty task on the single-thread worker ensures the analysis submitted
        // before it has finished.
        worker.submit {}.get()
        queued.removeAt(0)()
        assertEquals(100.0, session.result!!.periodicity!!.frequency, 0.5)
        assertEquals(5.0, session.result!!.statistics!!.maximum, 1e-6)
        session.recalculate()
        worker.submit {}.get()
        // Cancelling before the queued delivery runs means that delivery must not set a result.
        session.cancel()
        queued.forEach { it() }
        assertNull(session.result)
        worker.shutdown()
    }

    @Test
    fun aSessionThatCannotBeBuiltIsReportedOnceUntilPlayedAgain() {
        val failures = java.util.concurrent.atomic.AtomicInteger()
        // The session factory always throws WBError; the first callback runs posted work inline,
        // and the last one counts the failures reported.
        val runtime = WorkshopRuntime({ throw WBError("invalidState") }, { it() }, {}, { failures.incrementAndGet() })
        runtime.resume()
        // The pause gives repeated attempts time to happen, yet exactly one failure must be
        // reported.
        Thread.sleep(300)
        runtime.close()
        assertEquals(1, failures.get())
    }
}
