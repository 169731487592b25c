/*
 * Draws a six-scene lesson on switching an R-L circuit, fading each scene in or out by the weight
 * that StagePainter.scene returns for the current progress. Every scene is drawn by the private
 * Drawing helper, which asks RLTransientLessonModel for samples with fixed source, resistance and
 * inductance values, either rising from zero with the source connected or decaying from the rising
 * steady current with the source removed. Samples are recomputed on every call and nothing is
 * cached between frames. The painter's opacity is the only shared state, and it is restored after
 * each scene.
 */
package at.melratec.pro.lernbilder

import at.melratec.pro.color

/**
 * A stateless singleton, so one instance serves every lesson stage that uses it.
 */
object RLTransientStage : StageDrawing {
    override val needsFormulas: Boolean get() = true

    private val white = color(0xFFFFFF)
    private val dashed34 = floatArrayOf(3f, 4f)
    /**
     * The labels in circuit() and scene() repeat these values as literal text, so changing a
     * constant also means editing those strings.
     */
    private const val VOLTAGE = 12.0
    private const val RESISTANCE = 100.0
    private const val INDUCTANCE = 1.0

    override fun draw(p: StagePainter, stage: LessonStage, progress: Double, time: Double, intro: Double) {
        val scenes = Drawing(FoundationStageDrawing(p))
        for (scene in 0 until 6) {
            val opacity = StagePainter.scene(progress, scene)
            // Scenes with a near-zero weight are skipped entirely, so usually only the one or two
            // scenes in a crossfade are drawn.
            if (opacity > 0.003) {
                val previous = p.opacity
                // Multiplying keeps any fading already applied by the caller, so a weight of 0.5
                // under an outer opacity of 0.8 draws at 0.4.
                p.opacity = opacity * previous
                try {
                    scenes.scene(scene)
                } finally {
                    // Restoring in finally means a scene that throws cannot leave the next scene
                    // drawn at its reduced opacity.
                    p.opacity = previous
                }
            }
        }
    }

    private class Drawing(val foundation: FoundationStageDrawing) {
        val painter: StagePainter get() = foundation.p

        fun number(value: Double, digits: Int = 1): String = stageNumber(value, digits, false)

        fun title(value: String) {
            painter.text(value, 200.0, 35.0, 21.0)
        }

        fun math(value: String, x: Double = 200.0, y: Double, width: Double = 350.0, color: Int = StageColors.lime) {
            painter.mathChip(value, x, y, width, color, 1.0)
        }

        // The decay starts from the steady current of the rising circuit with the source removed.
        fun sample(initialStored: Boolean = false, t: Double = 0.0): RLTransientLessonModel.Sample? {
            // The rising sample is needed only for its steadyCurrent. If the model rejects the
            // values, this returns null and every caller returns early, so nothing is drawn.
            val rising = RLTransientLessonModel.sample(VOLTAGE, 0.0, RESISTANCE, INDUCTANCE, 0.0) ?: return null
            // initialStored selects the case. False means 12 V with zero starting current, and
            // true means 0 V with the rising steady current as the starting current.
            return RLTransientLessonModel.sample(
                if (initialStored) 0.0 else VOLTAGE,
                if (initialStored) rising.steadyCurrent else 0.0,
                RESISTANCE, INDUCTANCE, t
            )
        }

        fun wire(xy: DoubleArray, color: Int = StageColors.copper) = with(painter) {
            stroke(polyline(xy), color, 2.7)
        }
        /**
         * Filling before stroking hides the wire end beneath the ring, so the terminal reads as an
         * open contact.
         */
        fun terminal(x: Double, y: Double, color: Int) = with(painter) {
            fill(circle(x, y, 4.5), StageColors.night)
            stroke(circle(x, y, 4.5), color, 2.0)
        }
        /**
         * When true, the source leads stop at two open terminals at x = 95, and a separate loop
         * closes through x = 140, R and L. When false, a single loop runs through the source at x
         * = 60. The source itself is always drawn, dimmed in the first case.
         */
        fun circuit(interruptedAndShorted: Boolean) = with(painter) {
            val ink = if (interruptedAndShorted) StageColors.alpha(StageColors.nightInk, 0.35) else StageColors.amber
            if (interruptedAndShorted) {
                wire(doubleArrayOf(60.0, 110.0, 95.0, 110.0), ink)
                wire(doubleArrayOf(60.0, 238.0, 95.0, 238.0), ink)
                terminal(95.0, 110.0, ink); terminal(95.0, 238.0, ink)
                wire(
                    doubleArrayOf(
                        140.0, 110.0, 315.0, 110.0, 315.0, 238.0, 140.0, 238.0, 140.0, 110.0
                    )
                )
                text("getrennt", 60.0, 88.0, 13.0, color = ink)
                foundation.arrow(140.0, 211.0, 140.0, 190.0, StageColors.lime, 2.0)
            } else wire(doubleArrayOf(60.0, 110.0, 315.0, 110.0, 315.0, 238.0, 60.0, 238.0))
            wire(doubleArrayOf(60.0, 110.0, 60.0, 153.0), ink)
            wire(doubleArrayOf(60.0, 195.0, 60.0, 238.0), ink)
            stroke(circle(60.0, 174.0, 21.0), ink, 2.4)
            text("+", 60.0, 166.0, 17.0, color = ink); text("−", 60.0, 183.0, 17.0, color = ink)
            mathText("12 unit(V)", 60.0, 252.0, 15.0, color = ink)

            // The filled body covers the wire that runs behind the resistor.
            fill(rect(196.0, 99.0, 48.0, 22.0, 2.0), StageColors.night)
            stroke(rect(196.0, 99.0, 48.0, 22.0, 2.0), StageColors.nightInk, 2.4)
            mathText("R = 100 unit(Ω)", 220.0, 83.0, 16.0)

            // The filled rectangle hides the straight wire at x = 315. The four cubic loops, each
            // 14 units tall, span exactly its 56-unit height.
            fill(rect(311.0, 146.0, 28.0, 56.0), StageColors.night)
            stroke(path().apply {
                moveTo(315.0f, 146.0f)
                for (loop in 0 until 4) {
                    val y = 146.0 + loop * 14.0
                    cubicTo(337.0f, y.toFloat(), 337.0f, (y + 14.0).toFloat(), 315.0f, (y + 14.0).toFloat())
                }
            }, StageColors.nightInk, 2.7)
            mathText("L = 1 unit(H)", 250.0, 174.0, 18.0)
            foundation.arrow(264.0, 110.0, 290.0, 110.0, StageColors.lime, 2.3)
            mathText("i_L", 280.0, 132.0, 18.0, color = StageColors.lime)
            foundation.arrow(278.0, 238.0, 247.0, 238.0, StageColors.lime, 2.3)
            text("+", 347.0, 137.0, 17.0, color = StageColors.electron); text("−", 347.0, 213.0, 17.0, color = StageColors.electron)
            foundation.arrow(357.0, 149.0, 357.0, 200.0, StageColors.electron, 2.0)
            mathText("u_L", 380.0, 174.0, 17.0, color = StageColors.electron)
        }

        /**
         * The time axis spans 0 to 5 τ over 290 units, and the current axis spans 0 to the steady
         * current over 56 units. Both always come from the initial sample passed in, so the rising
         * and decaying curves share one scale.
         */
        fun currentChart(interrupted: Boolean, initial: RLTransientLessonModel.Sample) = with(painter) {
            val color = if (interrupted) StageColors.amber else StageColors.lime
            val left = 60.0; val width = 290.0; val top = 330.0; val height = 56.0
            mathText("unit(mA)", 40.0, top - 13.0, 11.0)
            for (division in 0..5) {
                val x = left + division / 5.0 * width
                stroke(line(x, top, x, top + height), StageColors.alpha(StageColors.nightInk, 0.15), 1.0)
                // Tick labels are multiples of τ in milliseconds. For τ = 0.01 s they read 0, 10,
                // 20, 30, 40 and 50.
                mathText(number(division * initial.timeConstant * 1000.0, 0), x, top + 77.0, 12.0)
            }
            for (fraction in doubleArrayOf(0.0, 0.5, 1.0)) {
                // A fraction of 0 maps to the bottom edge at y = 386 and a fraction of 1 maps to
                // the top at y = 330. Only the baseline is drawn solid.
                val y = top + height - height * fraction
                stroke(line(left, y, left + width, y), StageColors.alpha(StageColors.nightInk, 0.2), 1.0, dash = if (fraction == 0.0) null else dashed34)
                mathText(number(initial.steadyCurrent * fraction * 1000.0, 0), left - 17.0, y, 11.0, anchor = Anchor.TRAILING)
            }
            mathText("unit(ms)", left + width + 31.0, top + height + 21.0, 11.0)
            val curve = path(); var started = false
            // The curve is built from 151 evenly spaced samples. Null samples are skipped, and
            // started makes the first valid point a moveTo rather than a lineTo.
            for (step in 0..150) {
                val fraction = step / 150.0
                val model = sample(interrupted, initial.timeConstant * 5.0 * fraction) ?: continue
                val x = (left + fraction * width).toFloat()
                val y = (top + height - model.current / initial.steadyCurrent * height).toFloat()
                if (started) curve.lineTo(x, y) else { curve.moveTo(x, y); started = true }
            }
            stroke(curve, color, 2.7)
            // Markers sit at 0, τ and 5 τ. At 5 τ the label is moved left, because x = 350 is the
            // right edge of the chart.
            for (multiple in doubleArrayOf(0.0, 1.0, 5.0)) {
                val model = sample(interrupted, initial.timeConstant * multiple) ?: continue
                val x = left + multiple / 5.0 * width
                val y = top + height - model.current / initial.steadyCurrent * height
                fill(circle(x, y, 3.6), color)
                mathText(number(model.current * 1000.0), if (multiple == 5.0) x - 22.0 else x + 24.0, y - 12.0, 12.0, color = color)
            }
        }

        /**
         * The percentage is taken against the initial value passed in, not against the sample's
         * own steady current. The equals sign is shown only when the current is exactly zero.
         */
        fun checkpoint(label: String, model: RLTransientLessonModel.Sample, initial: Double, y: Double) {
            with(painter) {
                fill(rect(25.0, y - 25.0, 350.0, 61.0, 10.0), StageColors.alpha(white, 0.045))
                mathText(label, 99.0, y, 18.0, color = StageColors.electron)
                val percent = 100.0 * model.current / initial
                mathText("i_L ${if (model.current == 0.0) "=" else "≈"} ${number(model.current * 1000.0)} unit(mA)", 268.0, y - 8.0, 21.0, color = StageColors.lime)
                mathText("${number(percent)} unit(%)", 237.0, y + 19.0, 15.0)
                text("des Endwerts", 313.0, y + 19.0, 12.0)
            }
        }

        /**
         * The three rising samples are computed for every scene, and if any of them is null the
         * scene draws nothing. Index 5 and any larger index fall through to summary().
         */
        fun scene(index: Int) {
            val riseStart = sample() ?: return
            val afterTau = sample(t = riseStart.timeConstant) ?: return
            val afterFiveTau = sample(t = riseStart.timeConstant * 5.0) ?: return
            when (index) {
                0 -> {
                    title("Ein geschlossener R-L-Kreis")
                    circuit(false)
                    math("i_L(0) = ${number(riseStart.current * 1000.0, 0)} unit(mA)", 105.0, 307.0, 170.0)
                    math("u_L(0) = +${number(riseStart.inductorVoltage, 0)} unit(V)", 295.0, 307.0, 170.0, StageColors.electron)
                    math("u_R + u_L = 12 unit(V)", y = 365.0)
                    painter.text("Pfeile und +/− legen den Bezug fest", 200.0, 413.0, 15.0)
                }
                1 -> {
                    title("Der Strom steigt allmählich")
                    circuit(false)
                    math("i_L(τ) ≈ ${number(afterTau.current * 1000.0)} unit(mA)", 105.0, 284.0, 170.0)
                    math("u_L(τ) ≈ +${number(afterTau.inductorVoltage, 2)} unit(V)", 295.0, 284.0, 170.0, StageColors.electron)
                    currentChart(false, riseStart)
                }
                2 -> {
                    title("Nach einer Zeitkonstante")
                    math("τ = L/R = (1 unit(H))/(100 unit(Ω)) = ${number(riseStart.timeConstant * 1000.0, 0)} unit(ms)", y = 111.0, color = StageColors.electron)
                    math("I_{End} = ${number(riseStart.steadyCurrent * 1000.0, 0)} unit(mA)", y = 173.0)
                    checkpoint("t = 0 unit(ms)", riseStart, riseStart.steadyCurrent, 239.0)
                    checkpoint("t = τ", afterTau, riseStart.steadyCurrent, 310.0)
                    checkpoint("t = 5 · τ", afterFiveTau, riseStart.steadyCurrent, 381.0)
                }
                3 -> {
                    // The decay scene starts from its own sample, with the source removed and the
                    // stored steady current as the starting current.
                    val decayStart = sample(initialStored = true) ?: return
                    title("Abbau im geschlossenen Kreis")
                    painter.text("Eigener Start: stationärer Strom", 200.0, 64.0, 15.0)
                    circuit(true)
                    math("i_L(0) = ${number(decayStart.current * 1000.0, 0)} unit(mA)", 105.0, 284.0, 170.0)
                    math("u_L(0) = ${number(decayStart.inductorVoltage, 0)} unit(V)", 295.0, 284.0, 170.0, StageColors.electron)
                    // The chart receives riseStart, so its axes keep the rising scale while the
                    // curve shows the decay.
                    currentChart(true, riseStart)
                }
                4 -> energy(riseStart)
                else -> summary(riseStart)
            }
        }

        /**
         * The top bar always represents the stored energy at the start of the decay at full width.
         * The lower bar is split in proportion to the energy left after τ, with the rest shown as
         * released.
         */
        fun energy(initial: RLTransientLessonModel.Sample) {
            val decayStart = sample(initialStored = true) ?: return
            val afterTau = sample(true, initial.timeConstant) ?: return
            with(painter) {
                title("Energie im Magnetfeld")
                math("E_L = (1/2) · L · i_L^2", y = 105.0, color = StageColors.electron)
                mathText("t = 0", 40.0, 170.0, 18.0, anchor = Anchor.LEADING)
                mathText("E_L = ${number(decayStart.storedEnergy * 1000.0)} unit(mJ)", 273.0, 170.0, 20.0, color = StageColors.electron)
                fill(rect(40.0, 193.0, 320.0, 32.0), StageColors.alpha(StageColors.electron, 0.3))
                stroke(rect(40.0, 193.0, 320.0, 32.0, 2.0), StageColors.electron, 1.3)
                text("Magnetfeld", 200.0, 241.0, 15.0, color = StageColors.electron)

                mathText("t = τ", 40.0, 273.0, 18.0, anchor = Anchor.LEADING)
                mathText("E_L ≈ ${number(afterTau.storedEnergy * 1000.0, 3)} unit(mJ)", 273.0, 273.0, 20.0, color = StageColors.electron)
                // For example, an energy ratio of 0.135 gives usedWidth ≈ 43.2, so the split falls
                // at x ≈ 83.2 and released ≈ 276.8.
                val usedWidth = 320.0 * afterTau.storedEnergy / decayStart.storedEnergy
                fill(rect(40.0, 296.0, usedWidth, 32.0), StageColors.alpha(StageColors.electron, 0.3))
                val split = 40.0 + usedWidth
                val released = 320.0 - usedWidth
                fill(rect(split, 296.0, released, 32.0), StageColors.alpha(StageColors.amber, 0.28))
                stroke(rect(40.0, 296.0, 320.0, 32.0, 2.0), StageColors.alpha(StageColors.nightInk, 0.65), 1.3)
                stroke(line(split, 296.0, split, 328.0), StageColors.nightInk, 1.2)
                text("Rest", 40.0 + usedWidth / 2.0, 348.0, 13.0, color = StageColors.electron)
                text("im Widerstand abgegeben", split + released / 2.0, 348.0, 14.0, color = StageColors.amber)
                math("E_L(τ) = E_L(0) · e^(-2)", y = 398.0)
            }
        }

        /**
         * The table shows one row each for 0, τ and 5 τ, at y = 121, 162 and 203. A row is dropped
         * if either its rising or its decaying sample is null.
         */
        fun summary(initial: RLTransientLessonModel.Sample) = with(painter) {
            title("Gleiche Skala, anderer Verlauf")
            text("Zeit", 65.0, 82.0, 16.0); text("Anstieg", 186.0, 82.0, 16.0, color = StageColors.lime)
            text("Abbau", 310.0, 82.0, 16.0, color = StageColors.amber)
            for ((row, multiple) in doubleArrayOf(0.0, 1.0, 5.0).withIndex()) {
                val rising = sample(t = multiple * initial.timeConstant) ?: continue
                val decaying = sample(true, initial.timeConstant * multiple) ?: continue
                val y = 121.0 + row * 41.0
                fill(rect(25.0, y - 17.0, 350.0, 34.0, 8.0), StageColors.alpha(white, 0.04))
                mathText("${number(multiple * initial.timeConstant * 1000.0, 0)} unit(ms)", 65.0, y, 16.0)
                mathText("${number(rising.current * 1000.0)} unit(mA)", 186.0, y, 18.0, color = StageColors.lime)
                mathText("${number(decaying.current * 1000.0)} unit(mA)", 310.0, y, 18.0, color = StageColors.amber)
            }
            text("Gleiche Stromrichtung · andere Spannung", 200.0, 243.0, 14.0)
        }
    }
}
