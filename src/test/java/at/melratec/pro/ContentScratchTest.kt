package at.melratec.pro

import at.melratec.rechenkern.*
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContentScratchTest {
    private val app get() = RuntimeEnvironment.getApplication() as LearningApp

    private fun WorkbenchDocument.wire(a: String, ap: String, b: String, bp: String) {
        val pa = parts.first { it.label == a }; val pb = parts.first { it.label == b }
        val ea = WBEndpoint.pin(pa.id, ap); val eb = WBEndpoint.pin(pb.id, bp)
        wires.add(WBWire(a = ea, b = eb, points = WorkbenchGeometry.orthogonal(point(ea), point(eb))))
    }

    @Test
    fun scratch() {
        val formulas = Formulas.data(app)
        formulas.knownFormulas.forEach { println("formula ${it.source} -> ${LearningMath.parse(it.expression)}") }
        val ex = app.exercises.exercises.associateBy { it.id }
        val single = ex.getValue("exercise-single-switch")
        val d1 = single.instantiate(); d1.wire("U1", "p0", "S1", "p0"); d1.wire("S1", "p1", "E1", "p0")
        val r1 = WorkshopExerciseEvaluator.evaluate(single, d1); println(r1); assertTrue(r1.passed)
        val two = ex.getValue("exercise-two-way")
        val d2 = two.instantiate(); d2.wire("U1", "p0", "S1", "p0"); d2.wire("S1", "p1", "S2", "p2"); d2.wire("S1", "p2", "S2", "p1"); d2.wire("S2", "p0", "E1", "p0")
        val r2 = WorkshopExerciseEvaluator.evaluate(two, d2); println(r2); assertTrue(r2.passed)
        val div = ex.getValue("exercise-divider-meter")
        val d3 = div.instantiate(); d3.wire("V1", "p0", "R2", "p0"); d3.wire("V1", "p1", "R2", "p1")
        val r3 = WorkshopExerciseEvaluator.evaluate(div, d3); println(r3); assertTrue(r3.passed)
        val catalog = WorkshopCatalog(app.assets.open("workshop-templates.json").use { it.readBytes() })
        catalog.templates.forEach { t ->
            val doc = t.instantiate()
            val result = runCatching { WorkbenchDC.evaluate(doc, NumericalBudget()) }
            println("template ${t.id}: ${result.map { it.diagnosis?.message to it.readings.values.map { r -> r.displayText } + it.lamps.values.map { l -> l.power } }}")
            val session = catalog.open(t.id)
            val meters = doc.parts.filter { it.kind?.isMeter == true }
            fun show(label: String, snap: WorkshopSnapshot) = println("  ${t.id} $label: " + snap.document.parts.filter { it.kind?.isMeter == true }.joinToString { it.label + "=" + snap.meter(it) } + " lamps=" + snap.frame.lamps.values.map { it.power } + " relays=" + snap.frame.relays.values)
            runCatching { show("t0.1", session.advance(0.1)) }.onFailure { println("  ${t.id} advance failed: $it") }
            doc.parts.filter { it.kind?.isSwitch == true }.forEach { sw ->
                runCatching { session.toggle(session.snapshot().document.parts.first { p -> p.label == sw.label }.id); show("toggle ${sw.label}", session.advance(0.2)) }.onFailure { println("  ${t.id} toggle failed: $it") }
            }
        }
    }
}
