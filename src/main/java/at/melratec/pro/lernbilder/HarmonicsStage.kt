/*
 * Draws an eleven-scene lesson on harmonics onto a StagePainter, crossfading between scenes by
 * progress. The public draw wraps the painter in an ACAnalysisDrawing and asks StagePainter.scene
 * for each scene's weight. For every visible scene it calls the private draw with the painter's
 * opacity scaled by that weight. Each scene function then paints fixed coordinates, with curves
 * and numbers taken from HarmonicsLesson. The label arrays and the dimmer chip text are built once
 * when the object is initialised and are shared by every frame.
 */
package at.melratec.pro.lernbilder

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

internal object HarmonicsStage : StageDrawing {
    /**
     * Palette indexed by component or phase; its four entries cap how many orders sum and spectrum
     * can colour, and neutral uses only the first three.
     */
    private val colors = intArrayOf(StageColors.lime, StageColors.electron, StageColors.copper, StageColors.amber)
    private val dash44 = floatArrayOf(4f, 4f)
    /**
     * Formatted once at load time from the RMS ratio at a firing angle of π/2, matching the 90°
     * shown in the dimmer scene.
     */
    private val dimmerChip = "λ = ${stageNumber(HarmonicsLesson.dimmerRMSRatio(PI / 2), 3)}"
    /**
     * Indexed in parallel with mitigationMeasures, so both arrays need the same length.
     */
    private val mitigationCauses = arrayOf("Stromspitzen", "Resonanz / Kompensation", "bestimmte Frequenzen")
    private val mitigationMeasures = arrayOf("aktive PFC", "passende Verdrosselung", "abgestimmter Filter")
    private val emcLabels = arrayOf("Schalter", "Leitung / Feld", "Empfänger")

    /**
     * Always true; the dimmer, pulses, power and neutral scenes render through mathText or
     * mathChip.
     */
    override val needsFormulas: Boolean
        get() = true

    override fun draw(p: StagePainter, stage: LessonStage, progress: Double, time: Double, intro: Double) {
        val drawing = ACAnalysisDrawing(p)
        // Every scene index is tested on each frame, so two scenes can overlap during a crossfade;
        // the 0.003 threshold skips weights too faint to see.
        for (index in 0 until 11) {
            val scene = StagePainter.scene(progress, index)
            if (scene > 0.003) {
                val opacity = p.opacity
                // Scales the current opacity rather than replacing it, so an opacity set by the
                // caller still applies.
                p.opacity = scene * opacity
                try {
                    draw(drawing, index)
                } finally {
                    p.opacity = opacity
                }
            }
        }
    }

    private fun draw(drawing: ACAnalysisDrawing, index: Int) {
        when (index) {
            // Scenes 0 and 1 share the same picture; index 10 and any other value fall through to
            // the summary.
            0, 1 -> sum(drawing)
            2 -> spectrum(drawing)
            3 -> bridge(drawing)
            4 -> pulses(drawing)
            5 -> dimmer(drawing)
            6 -> power(drawing)
            7 -> neutral(drawing)
            8 -> mitigation(drawing)
            9 -> emc(drawing)
            else -> {
                drawing.title("Grundwelle + Oberschwingungen")
                drawing.chip("λ = P / S", y = 130.0)
                drawing.chip("N: dritte Anteile addieren", y = 195.0)
            }
        }
    }

    private fun sum(drawing: ACAnalysisDrawing) {
        val p = drawing.p
        drawing.title("Vier Anteile, dieselbe Summe")
        // Each component gets its own row, with baselines at 100, 147, 194 and 241 for indices 0
        // to 3 and 19 units per unit of peak.
        HarmonicsLesson.orders.indices.forEach { index ->
            val order = HarmonicsLesson.orders[index]
            val peak = HarmonicsLesson.peaks[index]
            val baseY = 100 + 47.0 * index
            p.axis(65.0, 355.0, baseY, opacity = 0.4)
            val path = p.path()
            for (step in 0..240) {
                val t = step / 240.0
                val x = (65 + 290.0 * t).toFloat()
                // Order full cycles fit across the 290-unit row, so the 3f row shows three periods
                // in the width of one fundamental period.
                val y = (baseY - 19 * (sin(2 * PI * order * t) * peak)).toFloat()
                if (step == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            p.stroke(path, colors[index], 2.5)
            p.text("${order}f", 39.0, baseY, 14.0, color = colors[index])
        }
        p.axis(45.0, 355.0, 333.0, opacity = 0.4)
        val total = p.path()
        for (step in 0..240) {
            val t = step / 240.0
            val x = (45 + 310.0 * t).toFloat()
            // Draws one fundamental period of the summed wave, scaled by 42 so the larger total
            // fits below the rows.
            val y = (333 - 42.0 * HarmonicsLesson.sum(2 * PI * t)).toFloat()
            if (step == 0) total.moveTo(x, y) else total.lineTo(x, y)
        }
        p.stroke(total, StageColors.nightInk, 2.5)
        // This text is fixed and is not read from HarmonicsLesson.peaks, so changing the peaks
        // means updating this label too.
        p.text("Spitzenamplituden: 1; 0,30; 0,15; 0,10", 200.0, 391.0, 12.0, color = StageColors.nightMuted)
    }

    private fun spectrum(drawing: ACAnalysisDrawing) {
        val p = drawing.p
        drawing.title("Amplituden derselben vier Anteile")
        p.axis(45.0, 360.0, 305.0, opacity = 0.5)
        HarmonicsLesson.orders.indices.forEach { index ->
            val x = 80 + 80.0 * index
            // Bar heights are 190 units per unit of peak; for 0.30 the bar is 57 units tall, its
            // top sits at 248 and its value label at 228.
            val height = HarmonicsLesson.peaks[index] * 190
            p.fill(p.rect(x - 17, 305 - height, 34.0, height, 4.0), color = StageColors.alpha(colors[index], 0.8))
            p.text(drawing.number(HarmonicsLesson.peaks[index], 2), x, 285 - height, 14.0, color = colors[index])
            // Each frequency is derived as the order times the 50 Hz fundamental.
            p.text("${HarmonicsLesson.orders[index] * 50} Hz", x, 333.0, 13.0)
        }
        drawing.chip("Grundfrequenz 50 Hz", y = 379.0, width = 245.0)
    }

    private fun bridge(drawing: ACAnalysisDrawing) {
        val p = drawing.p
        drawing.title("Brücke mit Ladekondensator")
        // Static schematic in which every coordinate is hand-placed, so moving one part means
        // adjusting the wires that end on it.
        drawing.wire(doubleArrayOf(45.0, 185.0, 45.0, 140.0, 120.0, 140.0))
        drawing.wire(doubleArrayOf(45.0, 225.0, 45.0, 280.0, 120.0, 280.0))
        drawing.meter(45.0, 205.0, "~", radius = 20.0)
        p.rect(120.0, 120.0, 115.0, 180.0, 14.0).also { p.stroke(it, StageColors.nightInk, 2.0) }
        p.text("Brücke", 177.0, 182.0, 18.0)
        p.text("4 Dioden", 177.0, 212.0, 14.0, color = StageColors.amber)
        p.text("~", 132.0, 140.0, 17.0); p.text("~", 132.0, 280.0, 17.0)
        p.text("+", 223.0, 140.0, 18.0, color = StageColors.proton)
        p.text("−", 223.0, 280.0, 18.0, color = StageColors.electron)
        drawing.wire(doubleArrayOf(235.0, 140.0, 270.0, 140.0)); drawing.resistor(305.0, 140.0, label = "10 Ω")
        drawing.wire(doubleArrayOf(340.0, 140.0, 370.0, 140.0, 370.0, 175.0))
        // Branches from the junction at x = 350 down to the capacitor, which sits in parallel with
        // the 1 kΩ load on the right.
        drawing.wire(doubleArrayOf(350.0, 140.0, 350.0, 165.0, 295.0, 165.0, 295.0, 175.0))
        drawing.capacitor(295.0, 210.0)
        drawing.wire(doubleArrayOf(295.0, 245.0, 295.0, 280.0))
        drawing.resistor(370.0, 210.0, true, "1 kΩ")
        drawing.wire(doubleArrayOf(370.0, 245.0, 370.0, 280.0, 235.0, 280.0))
        drawing.junction(350.0, 140.0)
        drawing.junction(295.0, 280.0)
        p.text("100 µF", 295.0, 312.0, 13.0, color = StageColors.electron)
        p.text("12 V Scheitel · 50 Hz", 200.0, 345.0, 15.0, color = StageColors.amber)
        p.text("Ideale Dioden · vollständig geschlossener Kreis", 200.0, 383.0, 12.0)
    }

    private fun pulses(drawing: ACAnalysisDrawing) {
        val p = drawing.p
        drawing.title("Spannung und Strom aus einem Modell")
        val bridge = HarmonicsLesson.bridge
        val last = bridge.count - 1
        p.mathText("|u_{Quelle}|", 60.0, 82.0, 16.0, StageColors.nightMuted, Anchor.LEADING)
        p.mathText("u_C", 260.0, 82.0, 16.0, StageColors.electron, Anchor.LEADING)
        p.axis(45.0, 355.0, 211.0, opacity = 0.4)
        // Rectified source: |sin(ωt)| over the same 12 V scale as the capacitor.
        val source = p.path()
        for (step in 0..240) {
            val t = step / 240.0
            val x = (45 + 310.0 * t).toFloat()
            // Uses the same 8 units per volt as the capacitor trace, giving a 96-unit peak for the
            // 12 V crest.
            val y = (211 - 12 * abs(sin(2 * PI * t)) * 8.0).toFloat()
            if (step == 0) source.moveTo(x, y) else source.lineTo(x, y)
        }
        p.stroke(source, StageColors.nightMuted, 2.5)
        val voltage = p.path()
        for (step in 0..240) {
            val t = step / 240.0
            // Maps the 241 drawing steps onto the model's samples whatever its length. t is
            // stretched over indices 0..last and truncated, so with 1001 samples t = 0.5 reads
            // index 500; the cap keeps t = 1 on the last sample.
            val sample = (t * last).toInt().coerceAtMost(last)
            val x = (45 + 310.0 * t).toFloat()
            val y = (211 - bridge.voltage[sample] * 8.0).toFloat()
            if (step == 0) voltage.moveTo(x, y) else voltage.lineTo(x, y)
        }
        p.stroke(voltage, StageColors.electron, 2.5)
        p.text("iQuelle · A", 60.0, 247.0, 14.0, color = StageColors.copper, anchor = Anchor.LEADING)
        p.axis(45.0, 355.0, 311.0, opacity = 0.4)
        val current = p.path()
        for (step in 0..240) {
            val t = step / 240.0
            val sample = (t * last).toInt().coerceAtMost(last)
            val x = (45 + 310.0 * t).toFloat()
            // Current uses 700 units per ampere, drawn on a separate baseline 100 units below the
            // voltage axis.
            val y = (311 - bridge.current[sample] * 700.0).toFloat()
            if (step == 0) current.moveTo(x, y) else current.lineTo(x, y)
        }
        p.stroke(current, StageColors.copper, 2.5)
        // These axis labels assume the full width spans one 20 ms period of the 50 Hz source.
        p.text("0", 45.0, 374.0, 12.0); p.text("10", 200.0, 374.0, 12.0); p.text("20 ms", 355.0, 374.0, 12.0)
        p.text("RC-Rechnung · 12 V Scheitel · 20 µs Schritte", 200.0, 401.0, 11.0)
    }

    private fun dimmer(drawing: ACAnalysisDrawing) {
        val p = drawing.p
        p.text("Phasenanschnitt", 200.0, 40.0, 18.0)
        // Draws its own heading instead of calling drawing.title, which leaves room for the
        // firing-angle formula below it.
        p.mathText("α = 90 unit(\u00b0)", 200.0, 75.0, 18.0, color = StageColors.amber)
        p.axis(45.0, 355.0, 210.0, opacity = 0.4)
        val sine = p.path()
        for (step in 0..240) {
            val t = step / 240.0
            val x = (45 + 310.0 * t).toFloat()
            val y = (210 - sin(2 * PI * t) * 92.0).toFloat()
            if (step == 0) sine.moveTo(x, y) else sine.lineTo(x, y)
        }
        p.stroke(sine, StageColors.nightMuted, 2.5)
        val chopped = p.path()
        for (step in 0..240) {
            val t = step / 240.0
            val x = (45 + 310.0 * t).toFloat()
            // HarmonicsLesson.chopped supplies the phase-cut waveform over the same period and
            // scale as the sine above.
            val y = (210 - HarmonicsLesson.chopped(2 * PI * t) * 92.0).toFloat()
            if (step == 0) chopped.moveTo(x, y) else chopped.lineTo(x, y)
        }
        p.stroke(chopped, StageColors.amber, 2.5)
        // Marker x positions follow from the width: 45 + 310 · 0.25 = 122.5 for 90° and 45 + 310 ·
        // 0.75 = 277.5 for 270°.
        p.stroke(p.line(122.5, 100.0, 122.5, 320.0), StageColors.copper, 1.0, dash = dash44)
        p.stroke(p.line(277.5, 100.0, 277.5, 320.0), StageColors.copper, 1.0, dash = dash44)
        p.text("90°", 122.5, 338.0, 14.0); p.text("270°", 277.5, 338.0, 14.0)
        p.mathChip(dimmerChip, 200.0, 380.0, 185.0, StageColors.lime, 1.0)
    }

    private fun power(drawing: ACAnalysisDrawing) {
        val p = drawing.p
        drawing.title("Sinusspannung, verzerrter Strom")
        // The arrows form a chain: P ends at (260, 285), Q₁ rises to (260, 150) and D ends at
        // (325, 100). S runs from the origin straight to that same tip, so changing one vector
        // means moving the others to keep the figure closed.
        drawing.arrow(80.0, 285.0, 180.0, 0.0, StageColors.lime)
        drawing.arrow(260.0, 285.0, 0.0, -135.0, StageColors.electron)
        drawing.arrow(260.0, 150.0, 65.0, -50.0, StageColors.copper)
        drawing.arrow(80.0, 285.0, 245.0, -185.0, StageColors.amber)
        p.text("P", 165.0, 310.0, 24.0, color = StageColors.lime)
        p.text("Q₁", 284.0, 225.0, 22.0, color = StageColors.electron)
        p.text("D", 320.0, 155.0, 22.0, color = StageColors.copper)
        p.text("S", 169.0, 177.0, 24.0, color = StageColors.amber)
        p.text("Schematische Projektion", 200.0, 77.0, 13.0)
        drawing.chip("S² = P² + Q₁² + D²", y = 340.0)
        p.mathChip("λ = P / S", 200.0, 390.0, 185.0, StageColors.lime, 1.0)
    }

    private fun neutral(drawing: ACAnalysisDrawing) {
        val p = drawing.p
        p.text("Dritte Harmonische im Neutralleiter", 200.0, 39.0, 17.0)
        p.mathText("3 \u00d7 3 unit(A) = 9 unit(A)", 200.0, 75.0, 18.0)
        intArrayOf(1, 3).forEach { harmonic ->
            val baseY = if (harmonic == 1) 145.0 else 300.0
            val rms = if (harmonic == 1) 10.0 else 3.0
            val gain = if (harmonic == 1) 3.5 else 4.0
            p.axis(45.0, 355.0, baseY, opacity = 0.4)
            repeat(3) { phase ->
                val path = p.path()
                for (step in 0..240) {
                    val t = step / 240.0
                    val x = (45 + 310.0 * t).toFloat()
                    // Phase selects the conductor passed to HarmonicsLesson.phaseCurrent and also
                    // the colour from the first three palette entries.
                    val y = (baseY - HarmonicsLesson.phaseCurrent(2 * PI * t, phase, harmonic, rms) * gain).toFloat()
                    if (step == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                p.stroke(path, colors[phase], 2.5)
            }
            // Sum of the three phase currents in the neutral conductor.
            val neutral = p.path()
            for (step in 0..240) {
                val t = step / 240.0
                val x = (45 + 310.0 * t).toFloat()
                val y = (baseY - HarmonicsLesson.neutral(2 * PI * t, harmonic, rms) * gain).toFloat()
                if (step == 0) neutral.moveTo(x, y) else neutral.lineTo(x, y)
            }
            p.stroke(neutral, StageColors.nightInk, 2.5)
            p.text(if (harmonic == 1) "Grundwellen" else "150 Hz \u00b7 RMS", 105.0, baseY + 73.0, 14.0)
            // These result labels are fixed text and do not come from the neutral curve computed
            // above.
            p.mathText(if (harmonic == 1) "I_N = 0 unit(A)" else "I_N = 9 unit(A)", 290.0, baseY + 73.0, 17.0)
        }
        p.text("Weiß: Summe im Neutralleiter", 200.0, 395.0, 13.0)
    }

    private fun mitigation(drawing: ACAnalysisDrawing) {
        val p = drawing.p
        drawing.title("Ursache und Gegenmaßnahme")
        for (index in mitigationCauses.indices) {
            // Rows start at 100, 193 and 286, and each 72-unit box leaves a 21-unit gap to the
            // next.
            val y = 100 + 93.0 * index
            p.rect(35.0, y, 330.0, 72.0, 12.0).also { p.fill(it, color = StageColors.nightRaised) }
            p.text(mitigationCauses[index], 200.0, y + 21.0, 15.0, color = StageColors.copper)
            p.text(mitigationMeasures[index], 200.0, y + 50.0, 17.0, color = StageColors.lime)
        }
        p.text("Auslegung und Belastungsgrenzen zählen", 200.0, 397.0, 13.0)
    }

    private fun emc(drawing: ACAnalysisDrawing) {
        val p = drawing.p
        drawing.title("Quelle → Kopplung → Empfänger")
        for (index in emcLabels.indices) {
            val y = 100 + 95.0 * index
            // The middle box is outlined in copper to set it apart from the first and last boxes.
            p.rect(85.0, y, 230.0, 58.0, 14.0).also { p.stroke(it, if (index == 1) StageColors.copper else StageColors.electron, 2.0) }
            p.text(emcLabels[index], 200.0, y + 29.0, 18.0)
            // Arrows join consecutive boxes only, running from y + 62 down 27 units, e.g. 162 to
            // 189 before the box at 195; none follows the last box.
            if (index < 2) drawing.arrow(200.0, y + 62.0, 0.0, 27.0)
        }
        p.text("Filter · Schirmung · passende Führung", 200.0, 385.0, 14.0)
    }
}
