/*
 * Draws the six cross-fading scenes of three DC lessons: Ohm's law, series and parallel resistors,
 * and power and energy. For each frame, draw builds one FoundationStageDrawing, asks
 * StagePainter.scene for each scene index's weight at the current progress, and draws each visible
 * scene at a scaled opacity. Renderer picks the lesson by stage and the scene by index, then lays
 * it out at fixed coordinates with titles centred on x = 200. Values shown as results come from
 * DCFoundationLessonModel and are formatted by n, so a null model result appears as a dash instead
 * of failing.
 */
package at.melratec.pro.lernbilder

/** Scene renderers for the DC basics, resistor network and energy lessons. */
internal object DCFoundationStage : StageDrawing {
    /**
     * Set to true because the scenes call p.mathText and p.mathChip for formula labels.
     */
    override val needsFormulas = true

    override fun draw(
        p: StagePainter,
        stage: LessonStage,
        progress: Double,
        time: Double,
        intro: Double,
    ) {
        // One drawing helper serves all six scenes of this frame; each Renderer only wraps it.
        val drawing = FoundationStageDrawing(p)
        for (i in 0 until 6) {
            // Each scene index gets its own weight from progress. Weights at or below 0.003 are
            // skipped, so a scene that is fully faded out costs no drawing.
            val scene = StagePainter.scene(progress, i)
            if (scene > 0.003) {
                // The outer opacity is multiplied, not replaced, so fades nest: an outer 0.8 with
                // a scene weight of 0.5 draws at 0.4.
                val opacity = p.opacity
                p.opacity = scene * opacity
                // The finally block restores the saved opacity even if a scene throws, so later
                // scenes and the caller do not inherit the reduced value.
                try {
                    Renderer(drawing).draw(stage, i)
                } finally {
                    p.opacity = opacity
                }
            }
        }
    }

    private class Renderer(
        val d: FoundationStageDrawing,
    ) {
        val p: StagePainter
            get() = d.p

        /**
         * Stages other than these three draw nothing, so this object can be called for any
         * LessonStage.
         */
        fun draw(stage: LessonStage, index: Int) {
            when (stage) {
                LessonStage.DC_BASICS -> ohm(index)
                LessonStage.RESISTOR_NETWORKS -> networks(index)
                LessonStage.ENERGY_BASICS -> energy(index)
                else -> Unit
            }
        }

        /**
         * Multiplies by scale before formatting, which is how amperes become milliamperes: 0.008 A
         * with scale 1000 prints as 8. A null value prints as a dash.
         */
        fun n(value: Double?, digits: Int = 0, scale: Double = 1.0): String =
            value?.let { d.number(it * scale, digits) } ?: "—"

        fun title(text: String) = p.text(text, 200.0, 52.0, 20.0)

        /**
         * Draws a rounded 320 × 50 panel centred vertically on y, with the label starting at x 58
         * and the value ending at x 342.
         */
        fun row(left: String, right: String, y: Double, color: Int = StageColors.lime) {
            p.fill(p.rect(40.0, y - 25.0, 320.0, 50.0, 14.0), StageColors.nightRaised)
            p.text(left, 58.0, y, 16.0, anchor = Anchor.LEADING)
            p.text(right, 342.0, y, 17.0, color = color, anchor = Anchor.TRAILING)
        }

        /**
         * Draws a circle of radius 25 with + above and − below its centre, and the label 44 px
         * higher. Callers leave a gap in the wire where the circle sits.
         */
        fun source(x: Double, y: Double, label: String) {
            p.fill(p.circle(x, y, 25.0), StageColors.night)
            p.stroke(p.circle(x, y, 25.0), StageColors.amber, 2.5)
            p.text("+", x, y - 10.0, 17.0, color = StageColors.amber)
            p.text("−", x, y + 11.0, 17.0, color = StageColors.amber)
            p.text(label, x - 7.0, y - 44.0, 15.0, color = StageColors.amber)
        }

        /**
         * Scenes 0, 2 and 5, and any index not listed, share the circuit branch under else.
         */
        fun ohm(index: Int) {
            when (index) {
                1 -> {
                    title("Größe und Einheit")
                    row("Spannung U", "Volt · V", 110.0, StageColors.amber)
                    row("Stromstärke I", "Ampere · A", 175.0, StageColors.electron)
                    row("Widerstand R", "Ohm · Ω", 240.0)
                    p.text("1,5 kΩ = 1.500 Ω", 200.0, 315.0, 19.0)
                    p.text("8 mA = 0,008 A", 200.0, 355.0, 19.0)
                }
                3 -> {
                    title("Gleicher Widerstand: 1,5 kΩ")
                    // The axis labels are passed empty because they are drawn next as math text.
                    d.axes(75.0, 300.0, 250.0, 190.0, "", "")
                    p.mathText("I / unit(mA)", 75.0, 86.0, 14.0, StageColors.nightInk, Anchor.LEADING, 1.0)
                    p.mathText("U / unit(V)", 357.0, 300.0, 14.0, StageColors.nightInk, Anchor.CENTER, 1.0)
                    // I-U line sampled over 0..12 V in 80 steps
                    val curve = d.p.path()
                    for (step in 0..80) {
                        val voltage = 0.0 + step * 12.0 / 80.0
                        val x = (75.0 + voltage / 12.0 * 225.0).toFloat()
                        // x maps 0–12 V onto 75–300. y converts amperes to mA and maps 0–8 mA onto
                        // 160 px above the baseline at 300. For example, 12 V across 1500 Ω gives
                        // 8 mA, so y = 140, and 6 V gives 4 mA, so y = 220. A null current is
                        // plotted on the baseline.
                        val y = (300.0 - (DCFoundationLessonModel.current(voltage, 1500.0) ?: 0.0) * 1000.0 / 8.0 * 160.0).toFloat()
                        if (step == 0) curve.moveTo(x, y) else curve.lineTo(x, y)
                    }
                    d.p.stroke(curve, StageColors.lime, 2.7)
                    // The markers at 6 V and 12 V use the same mapping and label 4 mA and 8 mA,
                    // which illustrates the badge's doubling claim.
                    for (voltage in listOf(6.0, 12.0)) {
                        val current = DCFoundationLessonModel.current(voltage, 1500.0)
                        val x = 75.0 + voltage / 12.0 * 225.0
                        val y = 300.0 - (current ?: 0.0) * 1000.0 / 8.0 * 160.0
                        p.fill(p.circle(x, y, 5.0), StageColors.lime)
                        p.text("${n(current, scale = 1000.0)} mA", x, y - 22.0, 16.0, color = StageColors.lime)
                        p.text(d.number(voltage, 0), x, 320.0, 14.0)
                    }
                    d.badge("Doppelte U → doppelter I", 375.0, width = 300.0)
                }
                4 -> {
                    title("Erst Einheiten, dann rechnen")
                    row("U", "12 V", 110.0, StageColors.amber)
                    row("R", "1.500 Ω", 175.0)
                    // 12 V / 1500 Ω = 0.008 A, which prints as 8 mA. The line below halves R to
                    // 750 Ω and gets 16 mA.
                    row("I = U / R", "${n(DCFoundationLessonModel.current(12.0, 1500.0), scale = 1000.0)} mA", 240.0, StageColors.electron)
                    p.text("Bei 750 Ω: ${n(DCFoundationLessonModel.current(12.0, 750.0), scale = 1000.0)} mA", 200.0, 320.0, 20.0)
                    d.badge("Spannung bleibt bei 12 V", 375.0, width = 290.0)
                }
                else -> {
                    title(if (index == 5) "U = R · I" else "Eine Quelle, ein Widerstand")
                    // The wire leaves the source at y 175, runs around the loop and returns at y
                    // 225. The gap between them is covered by the source circle centred at y 200.
                    p.stroke(p.line(75.0, 175.0, 75.0, 120.0, 320.0, 120.0, 320.0, 290.0, 75.0, 290.0, 75.0, 225.0), StageColors.copper, 3.0)
                    source(75.0, 200.0, "12 V")
                    d.resistor(235.0, 120.0, "R = 1,5 kΩ")
                    if (index != 2) {
                        d.arrow(255.0, 260.0, 140.0, 260.0, StageColors.electron)
                        p.text("I = ${n(DCFoundationLessonModel.current(12.0, 1500.0), scale = 1000.0)} mA", 200.0, 235.0, 20.0, color = StageColors.electron)
                        d.badge(if (index == 5) "Ohmsches Modell · R konstant" else "U treibt · R begrenzt · I fließt", 355.0, width = 325.0)
                    } else {
                        // A thick stroke in the background colour hides the wire between x 125 and
                        // 165. The contact dots and the raised lever then make that gap read as an
                        // open switch.
                        p.stroke(p.line(125.0, 120.0, 165.0, 120.0), StageColors.night, 8.0)
                        p.fill(p.circle(125.0, 120.0, 4.0), StageColors.copper)
                        p.fill(p.circle(165.0, 120.0, 4.0), StageColors.copper)
                        p.stroke(p.line(125.0, 120.0, 159.0, 91.0), StageColors.copper, 3.0)
                        p.text("offen", 143.0, 70.0, 15.0)
                        p.text("An der Quelle", 200.0, 327.0, 15.0)
                        p.mathChip("U = 12 unit(V)", 110.0, 369.0, 170.0, StageColors.amber, 1.0)
                        p.mathChip("I = 0", 290.0, 369.0, 150.0, StageColors.electron, 1.0)
                    }
                }
            }
        }

        /**
         * Scenes 1–2 show the series circuit, 3–4 the parallel circuit, and every other index the
         * side-by-side comparison.
         */
        fun networks(index: Int) {
            when (index) {
                1, 2 -> {
                    title(if (index == 1) "Reihe: ein Strompfad" else "Unbelasteter Spannungsteiler")
                    p.stroke(p.line(60.0, 175.0, 60.0, 120.0, 340.0, 120.0, 340.0, 285.0, 60.0, 285.0, 60.0, 225.0), StageColors.copper, 3.0)
                    source(60.0, 200.0, "12 V")
                    d.resistor(150.0, 120.0, "1 kΩ")
                    d.resistor(275.0, 120.0, "2 kΩ")
                    d.arrow(280.0, 260.0, 110.0, 260.0, StageColors.electron)
                    // If the model's series total is null, current stays null through let and both
                    // texts show a dash. The 4 V and 8 V labels in scene 2 are fixed text, not
                    // derived from this result.
                    val series = DCFoundationLessonModel.series(listOf(1000.0, 2000.0))
                    val current = series?.let { DCFoundationLessonModel.current(12.0, it) }
                    p.text("I = ${n(current, scale = 1000.0)} mA", 200.0, 225.0, 20.0, color = StageColors.electron)
                    if (index == 2) {
                        p.text("4 V", 150.0, 158.0, 19.0, color = StageColors.amber)
                        p.text("8 V", 275.0, 158.0, 19.0, color = StageColors.amber)
                        d.badge("4 V + 8 V = 12 V", 350.0)
                        p.text("Am Abgriff hängt keine Last", 200.0, 389.0, 14.0)
                    } else d.badge("Rges = ${n(series)} Ω", 355.0)
                }
                3, 4 -> {
                    title("Parallel: zwei Strompfade")
                    p.stroke(p.line(65.0, 175.0, 65.0, 120.0, 335.0, 120.0, 335.0, 290.0, 65.0, 290.0, 65.0, 225.0), StageColors.copper, 3.0)
                    // The second branch leaves the top wire at the junction x 105, runs under the
                    // first resistor and rejoins the right-hand wire at y 235. The two dots mark
                    // these nodes.
                    p.stroke(p.line(105.0, 120.0, 105.0, 235.0, 335.0, 235.0), StageColors.copper, 3.0)
                    p.fill(p.circle(105.0, 120.0, 4.0), StageColors.copper)
                    p.fill(p.circle(335.0, 235.0, 4.0), StageColors.copper)
                    source(65.0, 200.0, "12 V")
                    d.resistor(235.0, 120.0, "1 kΩ")
                    d.resistor(235.0, 235.0, "2 kΩ")
                    // 12 V / 1000 Ω gives 12 mA and 12 V / 2000 Ω gives 6 mA. The sum shown in
                    // scene 3's badge is fixed text.
                    p.text("${n(DCFoundationLessonModel.current(12.0, 1000.0), scale = 1000.0)} mA →", 235.0, 160.0, 18.0, color = StageColors.electron)
                    p.text("${n(DCFoundationLessonModel.current(12.0, 2000.0), scale = 1000.0)} mA →", 235.0, 275.0, 18.0, color = StageColors.electron)
                    if (index == 3) d.badge("Iges = 12 mA + 6 mA = 18 mA", 355.0, width = 340.0)
                    else {
                        // Printed with one decimal because the parallel result of 1 kΩ and 2 kΩ is
                        // not a whole number of ohms.
                        d.badge("Rges = ${n(DCFoundationLessonModel.parallel(listOf(1000.0, 2000.0)), 1)} Ω", 350.0, width = 290.0)
                        p.text("Kleiner als jeder Zweigwiderstand", 200.0, 391.0, 14.0)
                    }
                }
                else -> {
                    // Index 0 and any index not listed share this comparison, titled by whether
                    // index is 0.
                    title(if (index == 0) "Gleiche Teile, andere Verbindung" else "Was bleibt gleich?")
                    p.text("Reihe", 200.0, 105.0, 19.0, color = StageColors.lime)
                    p.stroke(p.line(55.0, 150.0, 345.0, 150.0), StageColors.copper, 3.0)
                    d.resistor(130.0, 150.0, "1 kΩ")
                    d.resistor(270.0, 150.0, "2 kΩ")
                    p.text("I gleich · U addieren", 200.0, 195.0, 18.0)
                    p.text("Parallel", 200.0, 230.0, 19.0, color = StageColors.electron)
                    // A closed rectangle puts both resistors on parallel edges between the same
                    // two nodes.
                    p.stroke(p.line(80.0, 285.0, 320.0, 285.0, 320.0, 340.0, 80.0, 340.0, 80.0, 285.0), StageColors.copper, 3.0)
                    d.resistor(200.0, 285.0, "1 kΩ")
                    d.resistor(200.0, 340.0, "2 kΩ")
                    p.text("U gleich · I addieren", 200.0, 390.0, 18.0)
                }
            }
        }

        fun energy(index: Int) {
            // Computed once for all scenes: 24 V × 0.5 A gives 12 W, and energy is taken over 7200
            // s, two hours. A null power leaves energy null, so every derived value prints as a
            // dash.
            val power = DCFoundationLessonModel.power(24.0, 0.5)
            val energy = power?.let { DCFoundationLessonModel.energyJoules(it, 7200.0) }
            when (index) {
                1 -> {
                    title("Leistung am Gleichstromverbraucher")
                    row("Spannung", "24 V", 115.0, StageColors.amber)
                    row("Stromstärke", "0,5 A", 185.0, StageColors.electron)
                    row("P = U · I", "${n(power)} W", 255.0)
                    d.badge("Pro Sekunde: 12 Joule", 360.0, width = 290.0)
                }
                3 -> {
                    title("Eine Energie, drei Einheiten")
                    // Joules divided by 3600 give Wh and by 3,600,000 give kWh, with three
                    // decimals so small values stay visible. For example, 86,400 J gives 24 Wh,
                    // which is 0.024 kWh.
                    row("Wattstunden", "${n(energy?.div(3600.0))} Wh", 125.0)
                    row("Kilowattstunden", "${n(energy?.div(3_600_000.0), 3)} kWh", 200.0)
                    row("Joule", "${n(energy)} J", 275.0)
                    p.text("1 Wh = 3.600 J", 200.0, 355.0, 21.0, color = StageColors.amber)
                }
                4 -> {
                    title("Gleiche Energie, andere Dauer")
                    // The bars are 260 × 60 and 130 × 120, both 15,600 px², so equal areas stand
                    // for equal energy at 12 W × 2 h and 24 W × 1 h.
                    p.fill(p.rect(70.0, 100.0, 260.0, 60.0, 8.0), StageColors.alpha(StageColors.lime, 0.2))
                    p.fill(p.rect(70.0, 215.0, 130.0, 120.0, 8.0), StageColors.alpha(StageColors.amber, 0.25))
                    p.text("12 W", 200.0, 130.0, 23.0)
                    p.text("2 h", 200.0, 180.0, 17.0)
                    p.text("24 W", 135.0, 270.0, 23.0)
                    p.text("1 h", 135.0, 352.0, 17.0)
                    p.text("Gleiche", 270.0, 260.0, 17.0)
                    p.text("Fläche", 270.0, 285.0, 17.0)
                    d.badge("Beide: 24 Wh", 397.0)
                }
                // This scene repeats the energy graph of the default scene but ends with the two
                // general formulas instead of the worked product.
                5 -> {
                    title("Leistung und Energie unterscheiden")
                    d.axes(70.0, 300.0, 250.0, 190.0, "", "")
                    p.mathText("E / unit(Wh)", 70.0, 86.0, 14.0, StageColors.nightInk, Anchor.LEADING, 1.0)
                    p.mathText("t / unit(h)", 357.0, 300.0, 14.0, StageColors.nightInk, Anchor.CENTER, 1.0)
                    // Energy line sampled over 0..2 h in 80 steps
                    val curve = d.p.path()
                    for (step in 0..80) {
                        val hours = 0.0 + 2.0 * step / 80.0
                        // x covers 0–2 h at 115 px per hour, ending at 300. y rises 80 px per
                        // hour, that is, per 12 Wh at the fixed 12 W, so the line ends at y 140.
                        // These values are drawn directly, not read from the model.
                        val x = (70.0 + hours * 115.0).toFloat()
                        val y = (300.0 - hours * 80.0).toFloat()
                        if (step == 0) curve.moveTo(x, y) else curve.lineTo(x, y)
                    }
                    d.p.stroke(curve, StageColors.lime, 2.7)
                    for (hours in listOf(1.0, 2.0)) {
                        p.text(d.number(hours, 0), 70.0 + hours * 115.0, 322.0, 14.0)
                        p.fill(p.circle(70.0 + hours * 115.0, 300.0 - hours * 80.0, 4.0), StageColors.lime)
                        // Labels sit 20 px above each dot and read hours × 12 Wh: 12 Wh at 1 h and
                        // 24 Wh at 2 h.
                        p.text("${d.number(hours * 12.0, 0)} Wh", 70.0 + hours * 115.0, 280.0 - hours * 80.0, 17.0, color = StageColors.lime)
                    }
                    p.text("Konstante Leistung", 210.0, 82.0, 14.0, color = StageColors.amber)
                    p.mathText("P = 12 unit(W)", 210.0, 108.0, 18.0, StageColors.amber, Anchor.CENTER, 1.0)
                    p.mathChip("P = U I", 200.0, 354.0, 270.0, StageColors.lime, 1.0)
                    p.mathChip("E = P t", 200.0, 397.0, 270.0, StageColors.lime, 1.0)
                }
                else -> {
                    // Index 0 and any index not listed draw the energy graph with the worked
                    // product 12 W · 2 h = 24 Wh.
                    title("Energie wächst mit der Zeit")
                    d.axes(70.0, 300.0, 250.0, 190.0, "", "")
                    p.mathText("E / unit(Wh)", 70.0, 86.0, 14.0, StageColors.nightInk, Anchor.LEADING, 1.0)
                    p.mathText("t / unit(h)", 357.0, 300.0, 14.0, StageColors.nightInk, Anchor.CENTER, 1.0)
                    // Energy line sampled over 0..2 h in 80 steps
                    val curve = d.p.path()
                    for (step in 0..80) {
                        val hours = 0.0 + 2.0 * step / 80.0
                        // Uses the same mapping as scene 5: 115 px per hour across and 80 px per
                        // hour upward from the baseline at 300.
                        val x = (70.0 + hours * 115.0).toFloat()
                        val y = (300.0 - hours * 80.0).toFloat()
                        if (step == 0) curve.moveTo(x, y) else curve.lineTo(x, y)
                    }
                    d.p.stroke(curve, StageColors.lime, 2.7)
                    for (hours in listOf(1.0, 2.0)) {
                        p.text(d.number(hours, 0), 70.0 + hours * 115.0, 322.0, 14.0)
                        p.fill(p.circle(70.0 + hours * 115.0, 300.0 - hours * 80.0, 4.0), StageColors.lime)
                        p.text("${d.number(hours * 12.0, 0)} Wh", 70.0 + hours * 115.0, 280.0 - hours * 80.0, 17.0, color = StageColors.lime)
                    }
                    p.text("Konstante Leistung", 210.0, 82.0, 14.0, color = StageColors.amber)
                    p.mathText("P = 12 unit(W)", 210.0, 108.0, 18.0, StageColors.amber, Anchor.CENTER, 1.0)
                    p.mathChip("12 unit(W) · 2 unit(h) = 24 unit(Wh)", 200.0, 375.0, 310.0, StageColors.lime, 1.0)
                }
            }
        }
    }
}
