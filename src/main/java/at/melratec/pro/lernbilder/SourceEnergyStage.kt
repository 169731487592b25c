/*
 * Draws two lessons, source loading and energy balance, as six cross-faded scenes each. The source
 * lesson uses a fixed 12 V source with 2 Ω internal resistance, and the energy lesson a fixed 25 W
 * input with 20 W useful. draw() picks the scene set from the lesson stage and dims the painter
 * per scene. The private Drawing class does the layout: it asks SourceEnergyLessonModel for every
 * shown value and turns each into text through stageNumber. Bars in one scene share a pixel scale
 * so their lengths compare, and a null result from the model skips the drawing that depends on it.
 */
package at.melratec.pro.lernbilder

import at.melratec.pro.color

/**
 * Public handle typed as the interface, so callers see only StageDrawing.
 */
val sourceEnergyStage: StageDrawing = SourceEnergyStage

internal object SourceEnergyStage : StageDrawing {
    private val white: Int = color(0xffffff)
    /**
     * Five pixels on, five off; used for the outline of the source-model box.
     */
    private val dashed = floatArrayOf(5f, 5f)

    /**
     * Runs scenes 0 to 5 in order and draws every scene whose alpha from StagePainter.scene is
     * visible, so more than one scene can be drawn in the same frame.
     */
    override fun draw(p: StagePainter, stage: LessonStage, progress: Double, time: Double, intro: Double) {
        // Drawing keeps no state beyond the foundation and fixed constants, so building it per
        // frame carries nothing over between frames.
        val foundation = FoundationStageDrawing(p)
        val drawing = Drawing(foundation)

        for (index in 0 until 6) {
            val alpha = StagePainter.scene(progress, index)
            // Near-invisible scenes are skipped rather than drawn at almost zero opacity.
            if (alpha > 0.003) {
                val opacity = p.opacity
                // The scene alpha multiplies the current opacity, so an opacity already set by the
                // caller still applies.
                p.opacity = alpha * opacity
                try {
                    // Any stage other than SOURCE_LOADING gets the energy scenes.
                    if (stage == LessonStage.SOURCE_LOADING) drawing.source(index) else drawing.energy(index)
                } finally {
                    p.opacity = opacity
                }
            }
        }
    }

    /**
     * Overrides the interface default of false, since both lessons lay out formula chips and math
     * text.
     */
    override val needsFormulas: Boolean get() = true

    /**
     * Holds the fixed lesson values and every scene; the painter is read through the foundation on
     * each access.
     */
    private class Drawing(val foundation: FoundationStageDrawing) {
        val painter get() = foundation.p
        /**
         * Prints whole numbers by default, without grouping, in the comma-decimal format of
         * stageNumber.
         */
        fun number(value: Double, digits: Int = 0): String = stageNumber(value, digits, false)
        fun title(text: String) {
            painter.text(text, 200.0, 35.0, 21.0)
        }
        fun math(expression: String, y: Double, color: Int = StageColors.lime) {
            painter.mathChip(expression, 200.0, y, 350.0, color, 1.0)
        }
        fun wire(vararg points: Double) {
            painter.stroke(painter.polyline(points), StageColors.copper, 3.0)
        }
        fun terminal(x: Double, y: Double) {
            painter.fill(painter.circle(x, y, 5.0), StageColors.night)
            painter.stroke(painter.circle(x, y, 5.0), StageColors.copper, width = 2.5)
        }

        // Fixed lesson values: source 12 V, internal resistance 2 Ω, input 25 W, useful 20 W.
        val sourceVoltage = 12.0
        val internalResistance = 2.0
        val inputPower = 25.0
        val usefulPower = 20.0

        /**
         * Every source scene reads its numbers through here, so the circuit labels and the model
         * always show the same values.
         */
        fun sourceReading(loadResistance: Double?) = SourceEnergyLessonModel.source(
            sourceVoltage, internalResistance, loadResistance
        )

        /**
         * Draws the source-model box and, for a non-null load, the outer circuit with its current
         * arrow; a null load labels the open terminals instead. showValues adds the computed drop
         * and current to the labels.
         */
        fun circuit(loadResistance: Double?, showValues: Boolean) {
                // An invalid reading drops the whole circuit, not just the number labels.
                val reading = sourceReading(loadResistance) ?: return
                painter.stroke(
                    painter.rect(35.0, 99.0, 185.0, 220.0, 15.0),
                    StageColors.alpha(StageColors.nightInk, 0.35), width = 1.5, dash = dashed
                )
                painter.text("Quellenmodell", 127.0, 83.0, 15.0, color = StageColors.amber)
                wire(72.0, 148.0, 245.0, 148.0)
                wire(72.0, 295.0, 245.0, 295.0)
                wire(72.0, 148.0, 72.0, 199.5)
                wire(72.0, 243.5, 72.0, 295.0)
                painter.stroke(painter.circle(72.0, 221.5, 22.0), StageColors.amber, width = 2.5)
                painter.text("+", 72.0, 212.5, 17.0, color = StageColors.amber)
                painter.text("−", 72.0, 231.5, 17.0, color = StageColors.amber)
                painter.mathText("U_0 = 12 unit(V)", 151.0, 221.5, 17.0, StageColors.amber)

                // Internal resistance with its label above.
                painter.fill(painter.rect(130.0, 136.0, 48.0, 24.0, 2.0), StageColors.night)
                painter.stroke(painter.rect(130.0, 136.0, 48.0, 24.0, 2.0), StageColors.nightInk, width = 2.5)
                painter.mathText("R_i = 2 unit(Ω)", 154.0, 120.0, 16.0)
                if (showValues) {
                    painter.mathText("I · R_i = ${number(reading.internalDrop)} unit(V)", 154.0, 179.0, 15.0, StageColors.electron)
                }

                terminal(245.0, 148.0)
                terminal(245.0, 295.0)
                painter.text("+", 245.0, 126.0, 18.0, color = StageColors.copper)
                painter.text("−", 245.0, 317.0, 18.0, color = StageColors.copper)
                foundation.arrow(265.0, 171.0, 265.0, 272.0, StageColors.electron, width = 2.0)
                painter.mathText("U_K", 284.0, 221.5, 20.0, StageColors.electron)

                // The load wires start at x 250, just right of the terminal circles centred at 245
                // with radius 5.
                if (loadResistance != null) {
                    wire(250.0, 148.0, 328.0, 148.0, 328.0, 196.5)
                    wire(328.0, 246.5, 328.0, 295.0, 250.0, 295.0)
                    painter.fill(painter.rect(317.0, 196.5, 22.0, 50.0, 2.0), StageColors.night)
                    painter.stroke(painter.rect(317.0, 196.5, 22.0, 50.0, 2.0), StageColors.nightInk, width = 2.5)
                    painter.mathText("R_L = ${number(loadResistance)} unit(Ω)", 328.0, 177.0, 15.0)
                    foundation.arrow(277.0, 148.0, 310.0, 148.0, StageColors.lime, width = 2.5)
                    painter.mathText(if (showValues) "I = ${number(reading.current)} unit(A)" else "I", 295.0, 113.0, 17.0, StageColors.lime)
                    painter.text("äußere Last", 328.0, 272.0, 13.0)
                } else {
                    painter.text("offen", 327.0, 221.5, 20.0)
                }
        }

        /**
         * Computes the open, 10 Ω and 4 Ω readings once per call, and if any of them is null no
         * source scene draws. Index 5 and above falls through to the summary scene.
         */
        fun source(index: Int) {
            val open = sourceReading(null) ?: return
            val loaded = sourceReading(10.0) ?: return
            val heavy = sourceReading(4.0) ?: return
            when (index) {
                0 -> {
                        title("Quelle und äußere Last")
                        circuit(10.0, false)
                        math("U_K = U_0 - I · R_i", 365.0)
                        painter.text("Konstantes lineares Ersatzmodell", 200.0, 407.0, 15.0)
                }
                1 -> {
                        // Index 1 shows the open circuit, where the model gives zero current and a
                        // terminal voltage equal to the 12 V source.
                        title("Leerlauf: kein geschlossener Weg")
                        circuit(null, true)
                        painter.mathText("I = ${number(open.current)} unit(A)", 200.0, 345.0, 22.0, StageColors.lime)
                        math("U_K = U_0 = ${number(open.terminalVoltage)} unit(V)", 393.0, StageColors.electron)
                }
                2 -> {
                        title("Unter Last fällt innen Spannung ab")
                        circuit(10.0, true)
                        // For a current of 1 A, the text reads 12 V - 2 V = 10 V.
                        math(
                            "U_K = 12 unit(V) - ${number(loaded.internalDrop)} unit(V) = ${number(loaded.terminalVoltage)} unit(V)",
                            366.0
                        )
                        painter.text("Klemmenspannung zwischen + und −", 200.0, 407.0, 15.0)
                }
                3 -> {
                        title("Mehr Strom, weniger Spannung")
                        painter.mathText("U_0 = 12 unit(V)", 110.0, 81.0, 17.0, StageColors.amber)
                        painter.mathText("R_i = 2 unit(Ω)", 290.0, 81.0, 17.0)
                        // Both rows use the 12 V scale in sourceComparison, so the bar lengths
                        // compare directly.
                        sourceComparison(10.0, loaded, 118.0)
                        sourceComparison(4.0, heavy, 251.0)
                        painter.text("Gleiche 12-V-Skala in beiden Zeilen", 200.0, 397.0, 15.0)
                }
                4 -> {
                        title("Die Grenzen des Quellenmodells")
                        math("U_K = U_0 - I · R_i", 100.0)
                        // Each limit row puts a symbol in a tinted circle at x 57, with the title
                        // and detail left-aligned from x 96.
                        limit("T", "Temperatur", "Hier bleiben die Werte konstant.", 170.0, StageColors.amber)
                        limit("t", "Akku-Zustand", "Kein Ladezustand und keine Alterung.", 253.0, StageColors.electron)
                        limit("!", "Schutz und Regelung", "Diese Funktionen sind nicht enthalten.", 336.0, StageColors.lime)
                        painter.text("Keine Anleitung für einen Kurzschlussversuch", 200.0, 405.0, 14.0)
                }
                else -> {
                        title("Die Quelle unter Last")
                        painter.mathText("U_0 = 12 unit(V)", 111.0, 76.0, 18.0, StageColors.amber)
                        painter.mathText("R_i = 2 unit(Ω)", 289.0, 76.0, 18.0)
                        sourceSummary("offen", open, 117.0)
                        sourceSummary("R_L = 10 unit(Ω)", loaded, 160.0)
                        sourceSummary("R_L = 4 unit(Ω)", heavy, 203.0)
                        painter.text("Mehr Strom → größerer innerer Abfall", 200.0, 239.0, 15.0)
                }
            }
        }

        /**
         * Draws one comparison row: a header with the load and current, then a bar split into
         * terminal voltage and internal drop.
         */
        fun sourceComparison(load: Double, value: SourceEnergyLessonModel.Source, y: Double) {
            painter.fill(
                painter.rect(25.0, y - 16.0, 350.0, 111.0, 12.0),
                StageColors.alpha(white, 0.035)
            )
            painter.mathText("R_L = ${number(load)} unit(Ω)", 108.0, y, 19.0)
            painter.mathText("I = ${number(value.current)} unit(A)", 292.0, y, 19.0, StageColors.lime)
            val bar = y + 26.0
            val width = 310.0
            // Widths scale sourceVoltage to 310 px, so 10 V gives about 258 px and 2 V about 52
            // px. The two parts fill the outline only when terminal voltage plus drop equals 12 V.
            val terminalWidth = width * value.terminalVoltage / sourceVoltage
            val drop = width * value.internalDrop / sourceVoltage
            painter.fill(painter.rect(45.0, bar, terminalWidth, 30.0), StageColors.alpha(StageColors.electron, 0.30))
            painter.fill(painter.rect(45.0 + terminalWidth, bar, drop, 30.0), StageColors.alpha(StageColors.amber, 0.30))
            painter.stroke(painter.rect(45.0, bar, width, 30.0, 2.0), StageColors.alpha(StageColors.nightInk, 0.60), width = 1.0)
            painter.stroke(painter.line(45.0 + terminalWidth, bar, 45.0 + terminalWidth, bar + 30.0), StageColors.nightInk, width = 1.0)
            painter.text("${number(value.terminalVoltage)} V", 45.0 + terminalWidth / 2.0, bar + 15.0, 17.0, color = StageColors.electron)
            painter.text("${number(value.internalDrop)} V", 45.0 + terminalWidth + drop / 2.0, bar + 15.0, 16.0, color = StageColors.amber)
            painter.text("Klemmen", 45.0, y + 79.0, 14.0, color = StageColors.electron, anchor = Anchor.LEADING)
            painter.text("innerer Abfall", 355.0, y + 79.0, 14.0, color = StageColors.amber, anchor = Anchor.TRAILING)
        }

        /**
         * Draws one row of the closing summary, with the current and terminal voltage for a single
         * case.
         */
        fun sourceSummary(label: String, value: SourceEnergyLessonModel.Source, y: Double) {
            painter.fill(painter.rect(25.0, y - 17.0, 350.0, 34.0, 8.0), StageColors.alpha(white, 0.045))
            // The open-circuit label is plain text, load labels are formulas.
            if (label == "offen") {
                painter.text(label, 90.0, y, 16.0)
            } else {
                painter.mathText(label, 90.0, y, 16.0)
            }
            painter.mathText("I = ${number(value.current)} unit(A)", 210.0, y, 17.0, StageColors.lime)
            painter.mathText("U_K = ${number(value.terminalVoltage)} unit(V)", 321.0, y, 17.0, StageColors.electron)
        }

        fun limit(symbol: String, title: String, detail: String, y: Double, color: Int) {
            painter.fill(painter.circle(57.0, y, 23.0), StageColors.alpha(color, 0.14))
            painter.text(symbol, 57.0, y, 25.0, color = color)
            painter.text(title, 96.0, y - 13.0, 18.0, anchor = Anchor.LEADING)
            painter.text(detail, 96.0, y + 16.0, 14.0, anchor = Anchor.LEADING)
        }

        /**
         * Draws the useful part, then the loss, as one bar against reference at 320 px per
         * reference, so 20 W of 25 W gives 256 px useful and 64 px loss. An invalid balance or a
         * non-positive reference draws nothing. labelLossInside false leaves the loss unlabelled
         * so the caller can place its label outside.
         */
        fun bar(input: Double, useful: Double, reference: Double, unit: String, y: Double, labelLossInside: Boolean = true) {
            val balance = SourceEnergyLessonModel.balance(input, useful) ?: return
            if (reference <= 0.0) return
            val scale = 320.0 / reference
            val usefulWidth = useful * scale
            val lossWidth = balance.loss * scale
            painter.fill(painter.rect(40.0, y, usefulWidth, 32.0), StageColors.alpha(StageColors.lime, 0.28))
            // A zero loss draws neither the loss fill nor its divider, so a bar with no loss shows
            // no empty segment.
            if (lossWidth > 0.0) {
                painter.fill(painter.rect(40.0 + usefulWidth, y, lossWidth, 32.0), StageColors.alpha(StageColors.amber, 0.32))
            }
            // The outline spans the whole input, which is narrower than 320 px when input is below
            // reference, as in the second chain stage.
            painter.stroke(painter.rect(40.0, y, input * scale, 32.0, 2.0), StageColors.alpha(StageColors.nightInk, 0.65), width = 1.2)
            if (lossWidth > 0.0) {
                painter.stroke(painter.line(40.0 + usefulWidth, y, 40.0 + usefulWidth, y + 32.0), StageColors.nightInk, width = 1.2)
            }
            painter.text("${number(useful)} $unit", 40.0 + usefulWidth / 2.0, y + 16.0, 18.0, color = StageColors.lime)
            if (labelLossInside && lossWidth > 0.0) {
                painter.text("${number(balance.loss)} $unit", 40.0 + usefulWidth + lossWidth / 2.0, y + 16.0, 15.0, color = StageColors.amber)
            }
        }

        /**
         * Draws a single bar for the supplied amount; each call here passes value equal to
         * reference, so it spans all 320 px.
         */
        fun inputBar(value: Double, reference: Double, unit: String, y: Double) {
            val width = 320.0 * value / reference
            painter.fill(painter.rect(40.0, y, width, 32.0), StageColors.alpha(StageColors.electron, 0.25))
            painter.stroke(painter.rect(40.0, y, width, 32.0, 2.0), StageColors.electron, width = 1.2)
            painter.text("${number(value)} $unit", 40.0 + width / 2.0, y + 16.0, 20.0, color = StageColors.electron)
        }

        /**
         * All energy scenes share one 25 W / 20 W balance, with a loss of 5 W and an efficiency of
         * 0.8. A null balance or efficiency ends the scene before it draws.
         */
        fun energy(index: Int) {
                val energy = SourceEnergyLessonModel.balance(inputPower, usefulPower) ?: return
                val efficiency = energy.efficiency ?: return
                when (index) {
                    0 -> {
                        title("Eine vollständige Bilanz")
                        painter.text("Zufuhr", 200.0, 101.0, 19.0, color = StageColors.electron)
                        inputBar(inputPower, inputPower, "W", 125.0)
                        foundation.arrow(200.0, 178.0, 200.0, 207.0, StageColors.alpha(StageColors.nightInk, 0.7), width = 2.0)
                        bar(inputPower, usefulPower, inputPower, "W", 229.0)
                        painter.text("Nutzen", 168.0, 288.0, 18.0, color = StageColors.lime)
                        painter.text("Verlust", 328.0, 288.0, 15.0, color = StageColors.amber)
                        math("P_{Zu} = P_{Nutz} + P_{Verlust}", 350.0)
                        painter.text("Keine zusätzliche Zufuhr oder Speicherung", 200.0, 404.0, 14.0)
                    }
                    1 -> {
                        title("Nutzen geteilt durch Zufuhr")
                        math("η = P_{Nutz}/P_{Zu}", 115.0, StageColors.electron)
                        bar(inputPower, usefulPower, inputPower, "W", 205.0)
                        painter.text("Nutzen", 168.0, 268.0, 17.0, color = StageColors.lime)
                        painter.text("Verlust", 328.0, 268.0, 15.0, color = StageColors.amber)
                        // number(efficiency, 1) prints 0,8 and number(efficiency * 100.0) prints
                        // 80, so the chip reads 0,8 = 80 %.
                        math(
                            "η = (20 unit(W))/(25 unit(W)) = ${number(efficiency, 1)} = ${number(efficiency * 100.0)} unit(%)",
                            335.0
                        )
                        painter.text("Ein Anteil, keine Leistung", 200.0, 403.0, 16.0)
                    }
                    2 -> {
                        title("Konstante Leistung")
                        painter.text("Gleicher Betriebspunkt", 200.0, 87.0, 18.0)
                        painter.text("Zufuhr", 40.0, 125.0, 16.0, color = StageColors.electron, anchor = Anchor.LEADING)
                        inputBar(inputPower, inputPower, "W", 144.0)
                        painter.text("Nutzen", 40.0, 220.0, 16.0, color = StageColors.lime, anchor = Anchor.LEADING)
                        painter.text("Verlust", 360.0, 220.0, 16.0, color = StageColors.amber, anchor = Anchor.TRAILING)
                        bar(inputPower, usefulPower, inputPower, "W", 239.0)
                        math("P_{Verlust} = 25 unit(W) - 20 unit(W) = ${number(energy.loss)} unit(W)", 324.0, StageColors.amber)
                        math("η = ${number(efficiency * 100.0)} unit(%)", 389.0)
                    }
                    3 -> {
                        // Two hours at constant power turn 25 W into 50 Wh input and 20 W into 40
                        // Wh useful, leaving 10 Wh loss.
                        val inputEnergy = inputPower * 2.0
                        val usefulEnergy = usefulPower * 2.0
                        val twoHours = SourceEnergyLessonModel.balance(inputEnergy, usefulEnergy) ?: return
                        title("Dieselbe Dauer: zwei Stunden")
                        math("E_{Zu} = 25 unit(W) · 2 unit(h) = ${number(inputEnergy)} unit(Wh)", 103.0, StageColors.electron)
                        painter.text("Zufuhr", 40.0, 150.0, 16.0, color = StageColors.electron, anchor = Anchor.LEADING)
                        inputBar(inputEnergy, inputEnergy, "Wh", 169.0)
                        painter.text("Nutzen", 40.0, 247.0, 16.0, color = StageColors.lime, anchor = Anchor.LEADING)
                        painter.text("Verlust", 360.0, 247.0, 16.0, color = StageColors.amber, anchor = Anchor.TRAILING)
                        // Reference equals the input here, so the energy bar keeps the proportions
                        // of the power bars: 256 px useful and 64 px loss.
                        bar(inputEnergy, usefulEnergy, inputEnergy, "Wh", 266.0)
                        math(
                            "E_{Verlust} = ${number(inputEnergy)} unit(Wh) - ${number(usefulEnergy)} unit(Wh) = ${number(twoHours.loss)} unit(Wh)",
                            349.0,
                            StageColors.amber
                        )
                        painter.text("Gleicher Zeitraum für alle drei Energien", 200.0, 404.0, 15.0)
                    }
                    4 -> chain()
                    else -> {
                        title("Nutzen bleibt ein Anteil")
                        math("P_{Zu} = P_{Nutz} + P_{Verlust}", 87.0, StageColors.electron)
                        math("η = P_{Nutz}/P_{Zu} = ${number(efficiency * 100.0)} unit(%)", 146.0)
                        // The closing scene recomputes the 0.9 × 0.8 chain only for its total of
                        // 72 %, and leaves that line out if the efficiency is null.
                        val chain = SourceEnergyLessonModel.chain(100.0, listOf(0.90, 0.80))
                        val chainEfficiency = chain?.efficiency
                        if (chainEfficiency != null) {
                            math("η_{gesamt} = 0,9 · 0,8 = ${number(chainEfficiency * 100.0)} unit(%)", 204.0, StageColors.amber)
                        }
                        painter.text("Gleicher Betriebspunkt · gleiche Dauer", 200.0, 241.0, 14.0)
                    }
                }
        }
        /**
         * Draws the two-stage chain from 100 Wh, with stage outputs of 90 Wh and 72 Wh. Both stage
         * bars use reference 100, so the second bar starts narrower and the shrinking shows.
         */
        fun chain() {
                val stages = listOf(0.90, 0.80)
                val chain = SourceEnergyLessonModel.chain(100.0, stages) ?: return
                val efficiency = chain.efficiency ?: return
                // The code below indexes outputs and losses at 0 and 1, so anything other than two
                // entries ends the scene.
                if (chain.outputs.size != 2 || chain.losses.size != 2) return
                title("Jede Stufe zählt")
                painter.mathText("η_{gesamt} = ${number(efficiency * 100.0)} unit(%)", 200.0, 73.0, 21.0, StageColors.lime)
                painter.text("Zufuhr", 40.0, 107.0, 16.0, color = StageColors.electron, anchor = Anchor.LEADING)
                inputBar(100.0, 100.0, "Wh", 126.0)
                painter.mathText("η_1 = ${number(stages[0] * 100.0)} unit(%)", 40.0, 185.0, 16.0, anchor = Anchor.LEADING)
                bar(100.0, chain.outputs[0], 100.0, "Wh", 204.0, labelLossInside = false)
                // Centre of the first loss segment: 40 + (90 + 10/2) × 3.2 = 344 px. The leader
                // drops from below the bar to y 247, then runs left to 308 toward the label.
                val loss1 = (40.0 + (chain.outputs[0] + chain.losses[0] / 2.0) * 320.0 / 100.0)
                painter.stroke(painter.line(loss1, 238.0, loss1, 247.0, 308.0, 247.0), StageColors.amber, width = 1.3)
                painter.text("Verlust: ${number(chain.losses[0])} Wh", 360.0, 265.0, 14.0, color = StageColors.amber, anchor = Anchor.TRAILING)
                painter.mathText("η_2 = ${number(stages[1] * 100.0)} unit(%)", 40.0, 286.0, 16.0, anchor = Anchor.LEADING)
                bar(chain.outputs[0], chain.outputs[1], 100.0, "Wh", 305.0, labelLossInside = false)
                // Second loss centre: 40 + (72 + 18/2) × 3.2 = 299.2 px. A short vertical tick
                // links it to the label below.
                val loss2 = (40.0 + (chain.outputs[1] + chain.losses[1] / 2.0) * 320.0 / 100.0)
                painter.stroke(painter.line(loss2, 339.0, loss2, 350.0), StageColors.amber, width = 1.3)
                painter.text("Verlust: ${number(chain.losses[1])} Wh", 360.0, 366.0, 14.0, color = StageColors.amber, anchor = Anchor.TRAILING)
                // totalLoss comes from balance over the whole chain, 100 - 72 = 28 Wh, which
                // matches the sum of the two stage losses.
                math("E_{Verlust} = ${number(chain.losses[0])} unit(Wh) + ${number(chain.losses[1])} unit(Wh) = ${number(chain.totalLoss)} unit(Wh)", 397.0, StageColors.amber)
        }
    }
}
