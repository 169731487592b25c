/*
 * Draws the six scenes of the rectifier lesson. draw weights each scene by StagePainter.scene and
 * skips near-invisible scenes. A Drawing renders each remaining scene. Drawing wraps a
 * FoundationStageDrawing's painter and holds the layout helpers: chart plots waveforms from
 * RectifierLessonModel.waveform, halfWaveCircuit and bridge draw circuits from a Sample's
 * conducting diodes, and pulses formats the pulse frequency. Every scene recomputes its samples
 * from PEAK, LOAD and FREQUENCY, so changing these constants updates every chart, label and
 * current.
 */
package at.melratec.pro.lernbilder

import at.melratec.pro.lernbilder.RectifierLessonModel.Diode
import at.melratec.pro.lernbilder.RectifierLessonModel.Topology
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Exposes the object as a StageDrawing-typed value.
 */
val rectifierStage: StageDrawing = RectifierStage

/**
 * Scenes of LessonStage.RECTIFICATION: the input sine, the half-wave rectifier, both half waves
 * through the bridge, the two outputs side by side and a summary. Every value comes from
 * RectifierLessonModel; the scenes draw formulas through mathText or mathChip.
 */
object RectifierStage : StageDrawing {
    /**
     * Always true, as each of the six scenes renders text through mathText or mathChip.
     */
    override val needsFormulas: Boolean get() = true

    /** Fixed lesson values: 10 V peak at 50 Hz into a 100 Ω load. */
    private const val PEAK = 10.0
    private const val LOAD = 100.0
    private const val FREQUENCY = 50.0

    override fun draw(p: StagePainter, stage: LessonStage, progress: Double, time: Double, intro: Double) {
        // A new Drawing is built on each call; it holds only fixed layout values, so nothing
        // carries over between frames.
        val scenes = Drawing(FoundationStageDrawing(p))
        // Indices 0 to 4 match the numbered branches of Drawing.scene; index 5 falls to its else
        // branch.
        for (scene in 0 until 6) {
            val opacity = StagePainter.scene(progress, scene)
            // Scenes at or below 0.003 are skipped; the scene weight scales the caller's opacity
            // and is restored even if a scene throws.
            if (opacity > 0.003) {
                val previous = p.opacity
                p.opacity = opacity * previous
                try {
                    scenes.scene(scene)
                } finally {
                    p.opacity = previous
                }
            }
        }
    }

    /**
     * The helpers use fixed layout coordinates with the horizontal centre at 200, and all drawing
     * goes through the foundation's painter.
     */
    private class Drawing(val foundation: FoundationStageDrawing) {
        val painter: StagePainter get() = foundation.p
        /**
         * Colour for non-conducting bridge diodes and for the dashed input reference in scene 1.
         */
        val muted = StageColors.alpha(StageColors.nightMuted, 0.55)

        /**
         * Defaults to no decimals, as used for PEAK, FREQUENCY, pulse rates and milliamps.
         */
        fun number(value: Double, digits: Int = 0): String = stageNumber(value, digits, false)

        fun title(value: String) {
            painter.text(value, 200.0, 35.0, 21.0)
        }

        fun math(value: String, y: Double, color: Int = StageColors.lime) {
            painter.mathChip(value, 200.0, y, 350.0, color, 1.0)
        }

        fun wire(vararg xy: Double, color: Int = StageColors.copper) {
            painter.stroke(painter.polyline(xy), color, 2.7)
        }

        /** Two periods of the input (topology null) or of the output, with the zero line at [y]. */
        fun chart(topology: Topology?, y: Double, amplitude: Double, color: Int, dash: FloatArray? = null) = with(painter) {
            axis(40.0, 360.0, y, 1.0)
            val curve = path()
            var started = false
            // 161 steps of 1/80 turn cover turns 0 to 2; waveform wraps the phase, so turn 1.5
            // repeats turn 0.5.
            for (step in 0..160) {
                val turns = step / 80.0
                // A null topology only picks a model for sampling, because the input voltage read
                // below is the same for both. Null samples are skipped, so the next point joins
                // the last one with a straight segment.
                val sample = RectifierLessonModel.waveform(turns, PEAK, LOAD, topology ?: Topology.HALF_WAVE) ?: continue
                val value = if (topology == null) sample.inputVoltage else sample.outputVoltage
                // x runs from 40 at turn 0 to 360 at turn 2; step 40 is turn 0.5 at x 120.
                val x = (40.0 + turns / 2.0 * 320.0).toFloat()
                // PEAK lands at y − amplitude and −PEAK at y + amplitude, so positive voltages
                // move toward smaller y.
                val py = (y - value / PEAK * amplitude).toFloat()
                // The first point that gets drawn starts the path, and every later point connects
                // to it.
                if (started) curve.lineTo(x, py) else { curve.moveTo(x, py); started = true }
            }
            stroke(curve, color, 2.7, dash = dash)
        }

        fun pulses(topology: Topology): String =
            RectifierLessonModel.pulseFrequency(FREQUENCY, topology)?.let { "${number(it)} unit(Hz)" } ?: "–"

        fun halfWaveCircuit(sample: RectifierLessonModel.Sample) = with(painter) {
            // Only D1 is checked, since it is the only diode a half-wave sample can list.
            val on = Diode.D1 in sample.conductingDiodes
            wire(70.0, 112.0, 70.0, 80.0, 150.0, 80.0)
            wire(250.0, 80.0, 330.0, 80.0, 330.0, 105.0)
            wire(330.0, 155.0, 330.0, 200.0, 70.0, 200.0, 70.0, 148.0)
            stroke(circle(70.0, 130.0, 18.0), StageColors.amber, 2.4)
            text("~", 70.0, 130.0, 20.0, color = StageColors.amber)
            // The diode fills the gap in the top wire between x 150 and 250, and the load box
            // fills the gap in the right wire between y 105 and 155.
            foundation.diode(200.0, 80.0)
            fill(rect(319.0, 105.0, 22.0, 50.0, 2.0), StageColors.night)
            stroke(rect(319.0, 105.0, 22.0, 50.0, 2.0), StageColors.nightInk, 2.4)
            mathText("R_L", 365.0, 130.0, 16.0)
            text(if (on) "D1 leitet" else "D1 sperrt", 200.0, 140.0, 14.0, color = if (on) StageColors.lime else StageColors.nightMuted)
        }

        // Bridge nodes: the source feeds left and right, + is on top and − at the bottom.
        val left = doubleArrayOf(70.0, 200.0)
        val top = doubleArrayOf(200.0, 100.0)
        val right = doubleArrayOf(330.0, 200.0)
        val bottom = doubleArrayOf(200.0, 300.0)

        /** Diode from anode [a] to cathode [k], drawn as a 56-unit symbol between two leads. */
        fun bridgeDiode(diode: Diode, a: DoubleArray, k: DoubleArray, on: Boolean) = with(painter) {
            // Centre and direction of the anode-to-cathode line; D1 from left (70, 200) to top
            // (200, 100) is centred at (135, 150).
            val cx = (a[0] + k[0]) / 2.0
            val cy = (a[1] + k[1]) / 2.0
            val angle = atan2(k[1] - a[1], k[0] - a[0])
            // The symbol's leads end 24.5 units from its centre.
            val ux = cos(angle) * 24.5
            val uy = sin(angle) * 24.5
            val color = if (on) StageColors.lime else muted
            wire(a[0], a[1], cx - ux, cy - uy, color = color)
            wire(cx + ux, cy + uy, k[0], k[1], color = color)
            lessonSymbol("diode", cx, cy, 56.0, angle, color, 1.0)
            // The name sits outside the diamond, away from the load in the middle.
            val outX = if (cx < 200.0) -30.0 else 30.0
            val outY = if (cy < 200.0) -18.0 else 18.0
            text(diode.name, cx + outX, cy + outY, 14.0, 700, color = if (on) StageColors.lime else StageColors.nightMuted)
        }

        /**
         * The cathodes of D1 and D2 meet at the top and the anodes of D3 and D4 at the bottom, so
         * the top is the + end of the load. A positive input runs left, D1, top, load, bottom, D4,
         * right. A negative input runs right, D2, top, load, bottom, D3, left, matching the
         * model's diode lists.
         */
        fun bridge(sample: RectifierLessonModel.Sample) = with(painter) {
            val conducting = sample.conductingDiodes
            bridgeDiode(Diode.D1, left, top, Diode.D1 in conducting)
            bridgeDiode(Diode.D2, right, top, Diode.D2 in conducting)
            bridgeDiode(Diode.D3, bottom, left, Diode.D3 in conducting)
            bridgeDiode(Diode.D4, bottom, right, Diode.D4 in conducting)
            // The load sits inside the diamond between + and −; the source loop runs underneath.
            wire(200.0, 100.0, 200.0, 175.0)
            wire(200.0, 225.0, 200.0, 300.0)
            fill(rect(189.0, 175.0, 22.0, 50.0, 2.0), StageColors.night)
            stroke(rect(189.0, 175.0, 22.0, 50.0, 2.0), StageColors.nightInk, 2.4)
            mathText("R_L", 235.0, 200.0, 15.0)
            text("+", 200.0, 80.0, 18.0, color = StageColors.proton)
            text("−", 200.0, 322.0, 18.0, color = StageColors.electron)
            // The source loop leaves the left and right nodes, drops to y 360 and breaks between x
            // 182 and 218 for the source circle.
            wire(70.0, 200.0, 30.0, 200.0, 30.0, 360.0, 182.0, 360.0)
            wire(218.0, 360.0, 370.0, 360.0, 370.0, 200.0, 330.0, 200.0)
            stroke(circle(200.0, 360.0, 18.0), StageColors.amber, 2.4)
            text("~", 200.0, 360.0, 20.0, color = StageColors.amber)
            // The source terminal at the higher potential is marked +.
            val leftHigh = sample.inputVoltage > 0.0
            text(if (leftHigh) "+" else "−", 48.0, 342.0, 16.0, color = StageColors.amber)
            text(if (leftHigh) "−" else "+", 352.0, 342.0, 16.0, color = StageColors.amber)
            // The load current always runs downward from + to −.
            foundation.arrow(170.0, 160.0, 170.0, 240.0, StageColors.lime, 2.3)
            // The sample's amps are scaled to milliamps.
            mathText("i_L = ${number(sample.loadCurrent * 1000.0)} unit(mA)", 200.0, 398.0, 16.0, color = StageColors.lime)
        }

        fun scene(index: Int) {
            // If the model gives no sample for either peak, the scene draws nothing.
            val positive = RectifierLessonModel.waveform(0.25, PEAK, LOAD, Topology.FULL_BRIDGE) ?: return
            val negative = RectifierLessonModel.waveform(0.75, PEAK, LOAD, Topology.FULL_BRIDGE) ?: return
            when (index) {
                0 -> {
                    title("Wechselspannung am Eingang")
                    chart(null, 190.0, 90.0, StageColors.amber)
                    painter.text("positive Halbwelle", 120.0, 80.0, 14.0, color = StageColors.amber)
                    painter.text("negative Halbwelle", 200.0, 300.0, 14.0, color = StageColors.electron)
                    math("u_E = û · sin(ω · t)", 345.0, StageColors.amber)
                    painter.mathText("û = ${number(PEAK)} unit(V)", 130.0, 395.0, 16.0)
                    painter.mathText("f = ${number(FREQUENCY)} unit(Hz)", 270.0, 395.0, 16.0)
                }
                1 -> {
                    // The same positive peak through the half-wave model, where D1 conducts.
                    val half = RectifierLessonModel.waveform(0.25, PEAK, LOAD, Topology.HALF_WAVE) ?: return
                    title("Einweg: eine Diode")
                    halfWaveCircuit(half)
                    // The dashed input behind the output shows which half wave the single diode
                    // removes.
                    chart(null, 300.0, 55.0, muted, floatArrayOf(4f, 4f))
                    chart(Topology.HALF_WAVE, 300.0, 55.0, StageColors.lime)
                    math("f_{Puls} = ${pulses(Topology.HALF_WAVE)}", 390.0)
                }
                2 -> {
                    title("Brücke: positive Halbwelle")
                    bridge(positive)
                }
                3 -> {
                    title("Brücke: negative Halbwelle")
                    bridge(negative)
                }
                4 -> {
                    title("Einweg und Brücke im Vergleich")
                    painter.text("Einweg", 40.0, 75.0, 15.0, anchor = Anchor.LEADING)
                    chart(Topology.HALF_WAVE, 175.0, 80.0, StageColors.lime)
                    painter.mathText(pulses(Topology.HALF_WAVE), 360.0, 75.0, 15.0, anchor = Anchor.TRAILING)
                    painter.text("Brücke", 40.0, 210.0, 15.0, anchor = Anchor.LEADING)
                    chart(Topology.FULL_BRIDGE, 310.0, 80.0, StageColors.electron)
                    painter.mathText(pulses(Topology.FULL_BRIDGE), 360.0, 210.0, 15.0, anchor = Anchor.TRAILING)
                    math("u_A = |u_E|", 370.0, StageColors.electron)
                }
                else -> {
                    title("Gleichgerichtet, aber pulsierend")
                    painter.text("Schaltung", 80.0, 90.0, 15.0); painter.text("Dioden", 200.0, 90.0, 15.0)
                    painter.text("Pulse", 320.0, 90.0, 15.0)
                    // values() order puts half-wave on row 0 at y 135 and the bridge on row 1 at y
                    // 185.
                    for ((row, topology) in Topology.values().withIndex()) {
                        val y = 135.0 + row * 50.0
                        val color = if (topology == Topology.HALF_WAVE) StageColors.lime else StageColors.electron
                        painter.fill(painter.rect(25.0, y - 20.0, 350.0, 40.0, 8.0), StageColors.alpha(color, 0.08))
                        painter.text(if (topology == Topology.HALF_WAVE) "Einweg" else "Brücke", 80.0, y, 16.0, color = color)
                        // Diode counts are fixed text, not read from the model.
                        painter.text(if (topology == Topology.HALF_WAVE) "1" else "4", 200.0, y, 16.0)
                        painter.mathText(pulses(topology), 320.0, y, 16.0, color = color)
                    }
                    // Lists the bridge's conducting diodes per peak, giving "D1 + D4" and "D2 +
                    // D3".
                    val plus = positive.conductingDiodes.joinToString(" + ") { it.name }
                    val minus = negative.conductingDiodes.joinToString(" + ") { it.name }
                    painter.text("Brücke: positiv $plus · negativ $minus", 200.0, 250.0, 14.0)
                    // Only the positive peak's current is shown; the negative peak's is computed
                    // from the same |u| and the same load.
                    math("i_L = ${number(positive.loadCurrent * 1000.0)} unit(mA)", 305.0)
                    painter.text("in beiden Halbwellen in dieselbe Richtung", 200.0, 350.0, 14.0)
                }
            }
        }
    }
}
