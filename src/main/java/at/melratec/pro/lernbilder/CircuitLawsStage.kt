/*
 * Draws the Kirchhoff and RC lesson stages as six cross-fading scenes each. draw weights each
 * scene index by StagePainter.scene, scales the painter opacity by that weight and restores it
 * afterwards, then hands the index to Renderer.kirchhoff for KIRCHHOFF_BASICS or to Renderer.rc
 * for any other stage. Renderer wraps a FoundationStageDrawing for arrows, resistors and
 * capacitors and adds its own small shape and text helpers. Computed labels come from
 * CircuitLawsLessonModel for a fixed 12 V / 2 kΩ / 3 kΩ ∥ 6 kΩ network and a 12 V / 10 kΩ / 100 µF
 * RC circuit, while many other labels are fixed strings written to match those readings.
 */
package at.melratec.pro.lernbilder

import android.graphics.Path

val circuitLawsStage: StageDrawing = CircuitLawsStage

internal object CircuitLawsStage : StageDrawing {
    override val needsFormulas: Boolean = true

    override fun draw(p: StagePainter, stage: LessonStage, progress: Double, time: Double, intro: Double) {
        // A fresh Renderer is built on every draw call, so it holds no state between frames.
        val renderer = Renderer(FoundationStageDrawing(p))
        for (index in 0 until 6) {
            val scene = StagePainter.scene(progress, index)
            // Scenes whose weight is at or below 0.003 are skipped rather than painted at
            // near-zero opacity.
            if (scene <= 0.003) continue
            // The scene weight multiplies the current opacity instead of replacing it, so an outer
            // fade set by the caller still applies.
            val old = p.opacity
            p.opacity = old * scene
            // The finally block restores the saved opacity even if a scene throws, so later scenes
            // and later drawing are not left faded.
            try {
                if (stage == LessonStage.KIRCHHOFF_BASICS) renderer.kirchhoff(index) else renderer.rc(index)
            } finally {
                p.opacity = old
            }
        }
    }

    private class Renderer(private val d: FoundationStageDrawing) {
        private val p: StagePainter get() = d.p
        /**
         * Formats readings for labels with three digits by default; every value shown in the
         * scenes goes through this helper.
         */
        private fun number(value: Double, digits: Int = 3) = stageNumber(value, digits, false, 0)

        /**
         * Every scene title is centred at x = 200, which the other centred texts also use as the
         * stage's middle.
         */
        private fun title(text: String) = p.text(text, 200.0, 43.0, 22.0)

        private fun wire(vararg xy: Double) {
            p.stroke(p.polyline(xy), StageColors.copper, 3.0)
        }

        private fun node(x: Double, y: Double) {
            p.fill(p.circle(x, y, 4.5), StageColors.copper)
        }

        private fun source(x: Double, y: Double) {
            p.fill(p.circle(x, y, 24.0), StageColors.night)
            p.stroke(p.circle(x, y, 24.0), StageColors.amber, 2.5)
            // The plus sign sits above the centre and the minus below, marking the upper terminal
            // of the source as positive.
            p.text("+", x, y - 9.0, 18.0, color = StageColors.amber)
            p.text("−", x, y + 10.0, 18.0, color = StageColors.amber)
        }

        private fun resistorV(x: Double, y: Double) {
            p.fill(p.rect(x - 12.0, y - 24.0, 24.0, 48.0, 2.0), StageColors.night)
            p.stroke(p.rect(x - 12.0, y - 24.0, 24.0, 48.0, 2.0), StageColors.nightInk, 2.5)
        }

        /**
         * Formula chips are 350 wide and centred at x = 200, so only the y position varies between
         * scenes.
         */
        private fun math(text: String, y: Double, color: Int = StageColors.lime) {
            p.mathChip(text, 200.0, y, 350.0, color, 1.0)
        }

        /**
         * A getter, not a stored value, so each access recomputes the reading; kirchhoff reads it
         * once into n per call.
         */
        private val network: CircuitLawsLessonModel.NetworkReading?
            get() = CircuitLawsLessonModel.network(12.0, 2_000.0, 3_000.0, 6_000.0)

        fun kirchhoff(index: Int) {
            // If the network reading is null, nothing is drawn for any index, including scenes 0
            // and 5, which do not use n.
            val n = network ?: return
            when (index) {
                0 -> {
                    title("Zwei Bilanzen für den Stromkreis")
                    p.text("Knoten · Strom aufteilen", 200.0, 108.0, 19.0, color = StageColors.electron)
                    // Scenes 0 and 5 draw identical content, so the lesson opens and closes on the
                    // same summary of both laws.
                    math("I_1 = I_2 + I_3", 155.0, StageColors.electron)
                    p.text("Masche · Spannungen addieren", 200.0, 233.0, 19.0, color = StageColors.amber)
                    math("U_S - U_R - U_P = 0", 280.0, StageColors.amber)
                    p.text("Pfeile und Umlaufsinn zuerst festlegen", 200.0, 358.0, 16.0)
                    p.text("Stationäres, ideales Gleichstrommodell", 200.0, 389.0, 14.0)
                }
                1 -> {
                    title("Am Knoten geht kein Strom verloren")
                    wire(40.0, 205.0, 200.0, 205.0, 345.0, 120.0)
                    wire(200.0, 205.0, 345.0, 290.0)
                    node(200.0, 205.0)
                    d.arrow(75.0, 205.0, 145.0, 205.0, StageColors.electron)
                    d.arrow(237.0, 183.0, 293.0, 150.0, StageColors.lime)
                    d.arrow(237.0, 227.0, 293.0, 260.0, StageColors.amber)
                    p.text("A", 200.0, 240.0, 19.0)
                    // The fixed 3, 2 and 1 mA labels match the branch currents of the 2 kΩ + (3 kΩ
                    // ∥ 6 kΩ) network at 12 V used elsewhere in this stage.
                    p.mathText("I_1 = 3 unit(mA)", 95.0, 164.0, 18.0, StageColors.electron)
                    p.mathText("I_2 = 2 unit(mA)", 305.0, 91.0, 18.0, StageColors.lime)
                    p.mathText("I_3 = 1 unit(mA)", 305.0, 327.0, 18.0, StageColors.amber)
                    math("3 unit(mA) - 2 unit(mA) - 1 unit(mA) = 0", 385.0)
                }
                2 -> {
                    title("Der Pfeil ist eine Bezugsrichtung")
                    wire(200.0, 110.0, 200.0, 310.0)
                    node(200.0, 110.0)
                    node(200.0, 310.0)
                    p.text("A", 200.0, 82.0, 20.0)
                    p.text("B", 200.0, 340.0, 20.0)
                    resistorV(200.0, 210.0)
                    p.text("3 kΩ", 226.0, 210.0, 16.0, anchor = Anchor.LEADING)
                    d.arrow(115.0, 260.0, 115.0, 160.0, StageColors.electron)
                    d.arrow(285.0, 160.0, 285.0, 260.0, StageColors.lime)
                    p.text("Bezug B → A", 100.0, 130.0, 15.0, color = StageColors.electron)
                    // The reference arrow points against the actual flow, so the same 2 mA is
                    // written with a negative sign.
                    p.mathText("I_2 = -2 unit(mA)", 100.0, 295.0, 18.0, StageColors.electron)
                    p.text("tatsächlich A → B", 295.0, 130.0, 14.0, color = StageColors.lime)
                    p.text("2 mA", 285.0, 295.0, 18.0, color = StageColors.lime)
                    p.text("Gleicher Strom · anderer Bezugspfeil", 200.0, 387.0, 16.0)
                }
                3, 4 -> {
                    // Scenes 3 and 4 share the circuit drawing; loop selects the mesh-walk
                    // annotations for 3 and the current-split annotations for 4.
                    val loop = index == 3
                    title(if (loop) "Einmal um die Masche" else "Eine Reihe, dann zwei Zweige")
                    // The left wire stops at y = 191 and resumes at y = 239, leaving a gap exactly
                    // the 24-unit radius of the source drawn at y = 215.
                    wire(50.0, 191.0, 50.0, 110.0, 345.0, 110.0, 345.0, 320.0, 50.0, 320.0, 50.0, 239.0)
                    wire(230.0, 110.0, 230.0, 320.0)
                    source(50.0, 215.0)
                    d.resistor(140.0, 110.0, "2 kΩ")
                    resistorV(230.0, 220.0)
                    resistorV(345.0, 220.0)
                    node(230.0, 110.0)
                    node(230.0, 320.0)
                    p.text("A", 230.0, 81.0, 17.0)
                    p.text("B", 230.0, 342.0, 17.0)
                    p.text("12 V", 68.0, 290.0, 17.0, color = StageColors.amber, anchor = Anchor.LEADING)
                    p.text("3 kΩ", 210.0, 220.0, 16.0, anchor = Anchor.TRAILING)
                    p.text("6 kΩ", 325.0, 220.0, 16.0, anchor = Anchor.TRAILING)
                    // For this network voltageShare takes its divider branch because |12 V| is
                    // below the 2 000 Ω parallel resistance, giving 12 · 2000/4000 = 6 V.
                    p.mathText("U_P = ${number(n.branchVoltage)} unit(V)", 285.0, 300.0, 17.0, StageColors.amber)
                    if (loop) {
                        p.text("6 V", 140.0, 145.0, 17.0, color = StageColors.amber)
                        d.arrow(110.0, 172.0, 160.0, 172.0, StageColors.lime, 2.0)
                        d.arrow(160.0, 172.0, 160.0, 275.0, StageColors.lime, 2.0)
                        d.arrow(160.0, 275.0, 110.0, 275.0, StageColors.lime, 2.0)
                        p.text("Umlauf", 130.0, 222.0, 12.0, color = StageColors.lime)
                        math("12 unit(V) - 6 unit(V) - 6 unit(V) = 0", 385.0, StageColors.amber)
                    } else {
                        d.arrow(250.0, 143.0, 250.0, 181.0, StageColors.lime, 2.0)
                        d.arrow(365.0, 143.0, 365.0, 181.0, StageColors.amber, 2.0)
                        p.text("2 mA", 260.0, 130.0, 14.0, color = StageColors.lime)
                        p.text("1 mA", 357.0, 130.0, 14.0, color = StageColors.amber)
                        // The reading is in ohms and in amperes; dividing by 1 000 and multiplying
                        // by 1 000 turn them into the kΩ and mA units printed beside them.
                        p.mathText("R_{ges} = ${number(n.equivalentResistance / 1_000.0)} unit(kΩ)", 110.0, 361.0, 17.0)
                        p.mathText("I_1 = ${number(n.sourceCurrent * 1_000.0)} unit(mA)", 300.0, 361.0, 17.0, StageColors.electron)
                        math("3 unit(mA) = 2 unit(mA) + 1 unit(mA)", 399.0)
                    }
                }
                else -> {
                    title("Rechnen und gegenseitig prüfen")
                    p.text("Knoten · Strom aufteilen", 200.0, 108.0, 19.0, color = StageColors.electron)
                    math("I_1 = I_2 + I_3", 155.0, StageColors.electron)
                    p.text("Masche · Spannungen addieren", 200.0, 233.0, 19.0, color = StageColors.amber)
                    math("U_S - U_R - U_P = 0", 280.0, StageColors.amber)
                    p.text("Pfeile und Umlaufsinn zuerst festlegen", 200.0, 358.0, 16.0)
                    p.text("Stationäres, ideales Gleichstrommodell", 200.0, 389.0, 14.0)
                }
            }
        }

        /**
         * Charging runs from 0 V towards a 12 V source; discharging sets the source to 0 V and
         * starts at 12 V. Both use τ = 10 000 Ω · 100e-6 F = 1 s.
         */
        private fun rcReading(time: Double, discharge: Boolean = false) = CircuitLawsLessonModel.rc(
            sourceVoltage = if (discharge) 0.0 else 12.0,
            initialCapacitorVoltage = if (discharge) 12.0 else 0.0,
            resistance = 10_000.0,
            capacitance = 100e-6,
            time = time,
        )

        private fun rcCircuit(discharge: Boolean = false) {
            wire(65.0, 150.0, 325.0, 150.0, 325.0, 260.0, 65.0, 260.0, 65.0, 150.0)
            d.resistor(200.0, 150.0, "10 kΩ")
            if (!discharge) {
                source(65.0, 205.0)
                p.text("12 V", 65.0, 294.0, 16.0, color = StageColors.amber)
            } else {
                p.text("Quelle getrennt", 95.0, 294.0, 14.0, color = StageColors.muted)
            }
            // A thick stroke in the background colour covers the wire from y = 181 to 229 so the
            // capacitor plates drawn next are not crossed by it.
            p.stroke(p.line(325.0, 181.0, 325.0, 229.0), StageColors.night, 6.0)
            d.capacitor(325.0, 205.0, false)
            p.text("100 \u00b5F", 325.0, 294.0, 16.0)
            p.text("+", 360.0, 190.0, 18.0, color = StageColors.amber)
            p.text("−", 360.0, 222.0, 18.0, color = StageColors.amber)
            d.arrow(278.0, 163.0, 278.0, 199.0, StageColors.electron, 2.0)
            p.mathText("i_C", 271.0, 223.0, 17.0, StageColors.electron)
        }

        fun rc(index: Int) {
            when (index) {
                0 -> {
                    title("Ein Zeitverlauf mit Zahlen")
                    rcCircuit()
                    math("τ = R · C = 1 unit(s)", 363.0)
                    p.text("Kondensator anfangs ungeladen", 200.0, 398.0, 15.0)
                }
                1 -> {
                    title("Direkt nach dem Schließen")
                    rcCircuit()
                    // At time 0 the model returns the initial 0 V directly, and the resistor
                    // carries the full 12 V, which is why the text calls the current largest here.
                    val start = rcReading(0.0)
                    if (start != null) {
                        p.mathText("U_C(0) = ${number(start.capacitorVoltage)} unit(V)", 110.0, 346.0, 19.0, StageColors.amber)
                        p.mathText("i_C(0) = ${number(start.current * 1_000.0)} unit(mA)", 292.0, 346.0, 19.0, StageColors.electron)
                        p.text("Spannung startet bei null · Strom am größten", 200.0, 393.0, 14.0)
                    }
                }
                2 -> {
                    title("Hier gilt: eine Sekunde = τ")
                    math("τ = (10000 unit(Ω)) · (0,0001 unit(F))", 119.0)
                    math("τ = 1 unit(s)", 191.0)
                    p.text("Einheiten zuerst umrechnen", 200.0, 250.0, 19.0)
                    p.text("10 kΩ → 10 000 Ω", 200.0, 293.0, 18.0, color = StageColors.amber)
                    p.text("100 \u00b5F → 0,0001 F", 200.0, 331.0, 18.0, color = StageColors.electron)
                    p.text("Größeres R oder C: langsamerer Verlauf", 200.0, 391.0, 15.0)
                }
                3, 4 -> {
                    val discharge = index == 4
                    title(if (discharge) "Entladen: gleiche Zeitkonstante" else "Laden: dem Endwert nähern")
                    plot(discharge)
                    // With τ = 1 s, charging gives about 12·(1 − e⁻¹) ≈ 7.59 V at 1 s and about
                    // 11.92 V at 5 s; discharging gives about 4.41 V and 0.081 V.
                    val one = rcReading(1.0, discharge)
                    val five = rcReading(5.0, discharge)
                    if (one != null && five != null) {
                        p.mathText("U_C(1 unit(s)) = ${number(one.capacitorVoltage)} unit(V)", 200.0, 320.0, 19.0, StageColors.amber)
                        // During discharge the resistor voltage is (0 − 12)·e⁻¹, so this current
                        // label is negative relative to the drawn i_C arrow.
                        p.mathText("i_C(1 unit(s)) = ${number(one.current * 1_000.0)} unit(mA)", 200.0, 354.0, 19.0, StageColors.electron)
                        // The five-second value never reaches the end value exactly, which the
                        // appended text states for each direction.
                        p.text("Nach 5 s: ${number(five.capacitorVoltage)} V · ${if (discharge) "nicht exakt null" else "nicht exakt 12 V"}", 200.0, 393.0, 15.0)
                    }
                }
                else -> {
                    title("Zeit, Anfangswert und Richtung")
                    math("τ = R · C", 116.0)
                    p.text("Nach einer Zeitkonstante", 200.0, 174.0, 18.0)
                    p.text("Laden: 63,2 % des Weges", 200.0, 214.0, 19.0, color = StageColors.amber)
                    p.text("Entladen: 36,8 % verbleiben", 200.0, 251.0, 19.0, color = StageColors.electron)
                    p.text("Nach fünf Zeitkonstanten nur angenähert", 200.0, 321.0, 16.0)
                    p.text("Vorzeichen gelten für den gewählten Pfeil", 200.0, 357.0, 15.0)
                    p.text("Keine Aussage über Berührungssicherheit", 200.0, 391.0, 14.0)
                }
            }
        }

        private fun plot(discharge: Boolean) {
            d.arrow(55.0, 266.0, 355.0, 266.0, StageColors.alpha(StageColors.nightInk, 0.6), 1.5)
            d.arrow(55.0, 266.0, 55.0, 89.0, StageColors.alpha(StageColors.nightInk, 0.6), 1.5)
            p.mathText("t / unit(s)", 365.0, 286.0, 12.0, anchor = Anchor.LEADING)
            p.mathText("U_C / unit(V)", 55.0, 80.0, 13.0, anchor = Anchor.LEADING)
            for (value in listOf(0.0, 6.0, 12.0)) {
                // Voltage maps linearly onto 162 units of height with 0 V at the axis line y =
                // 266, so the 0, 6 and 12 V gridlines land at y = 266, 185 and 104.
                val y = 266.0 - 162.0 * value / 12.0
                p.stroke(p.line(55.0, y, 340.0, y), StageColors.alpha(StageColors.nightInk, 0.13), 1.0)
                p.text(number(value), 43.0, y, 12.0, anchor = Anchor.TRAILING)
            }
            for (value in listOf(0.0, 1.0, 5.0)) {
                // Time maps onto 285 units over 5 s starting at x = 55, so the 0, 1 and 5 s ticks
                // sit at x = 55, 112 and 340.
                p.text(number(value), 55.0 + 285.0 * value / 5.0, 285.0, 12.0)
            }
            d.p.stroke(d.p.path().also { path: Path ->
                for (index in 0..90) {
                    val moment = 5.0 * index / 90.0
                    // A null reading is drawn as 0 V, which drops that sample onto the time axis
                    // rather than breaking the path.
                    val voltage = rcReading(moment, discharge)?.capacitorVoltage ?: 0.0
                    val point = 55.0 + moment * 285.0 / 5.0 to 266.0 - voltage * 162.0 / 12.0
                    // Only the first sample starts the path; every later one extends it with a
                    // straight segment.
                    if (index == 0) path.moveTo(point.first.toFloat(), point.second.toFloat())
                    else path.lineTo(point.first.toFloat(), point.second.toFloat())
                }
            }, StageColors.amber, 2.7)
            val one = rcReading(1.0, discharge)
            if (one != null) {
                // x = 112 is the 1 s position on the time scale, so the dashed drop line and dot
                // mark the same one-second reading as the labels.
                val y = 266.0 - one.capacitorVoltage * 162.0 / 12.0
                p.stroke(p.line(112.0, 266.0, 112.0, y), StageColors.electron, 1.5, dash = floatArrayOf(4f, 4f))
                p.fill(p.circle(112.0, y, 5.0), StageColors.electron)
            }
            p.text(if (discharge) "Start 12 V · Quelle abgetrennt" else "Start 0 V · Quelle 12 V", 220.0, 80.0, 15.0)
        }
    }
}
