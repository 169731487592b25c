/*
 * Animates an eleven-scene lesson in German on active, reactive and apparent power and on
 * power-factor correction. When the object loads, it builds its load models from
 * PowerCompensationLesson and formats their numeric labels once, so drawing only reads them. Each
 * draw call stores progress and time in shared fields. It then calls the scene helpers in a fixed
 * order, passing each one the visibility that StagePainter.scene gives for that scene's id. A
 * helper returns at once when its scene is nearly invisible.
 */
package at.melratec.pro.lernbilder

import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.sin
import kotlin.math.tan

object PowerCompensationStage : StageDrawing {
    private const val ACTIVE_P: Double = 1400.0
    private const val POWER_FACTOR: Double = 0.70
    private const val SUPPLY_VOLTAGE: Double = 230.0

    /**
     * The second argument is P · tan(acos(cos φ)). Since tan(acos 0.70) ≈ 1.020, the motor gets
     * about 1428 var next to its 1400 W. This matches the fixed "1,43 kvar" and "2 kVA" texts in
     * the triangle scene, because 1400 / 0.70 = 2000.
     */
    private val motor = PowerCompensationLesson(ACTIVE_P, ACTIVE_P * tan(acos(POWER_FACTOR)), SUPPLY_VOLTAGE)
    /**
     * A purely resistive comparison load of 2000 W with zero reactive part, shown by the
     * non-inductive waveform scene.
     */
    private val resistiveLoad = PowerCompensationLesson(2000.0, 0.0, SUPPLY_VOLTAGE)
    /**
     * The target power factor is 0.95. The value from requiredVars goes to compensating, and the
     * current of the result feeds compensationLabel.
     */
    private val compensated = motor.compensating(PowerCompensationLesson.requiredVars(motor.activePower, POWER_FACTOR, 0.95))
    private val sizeLabel = "1 kvar → ${posixFixed(PowerCompensationLesson.capacitance(1000.0, SUPPLY_VOLTAGE, 50.0) * 1e6, 1)} µF"
    private val degreeTitles = arrayOf("teilweise", "voll", "zu viel")
    /**
     * Three variants that pass 50 %, 100 % and 150 % of the motor's reactive power to
     * compensating. The degrees scene pairs them by index with degreeTitles, so both lists must
     * stay in the same order.
     */
    private val degreeModels = doubleArrayOf(0.5, 1.0, 1.5).map { motor.compensating(motor.reactivePower * it) }
    private val controllerLabels = Array(4) { "$it / 3 Stufen" }
    /**
     * Two comparison power factors, both at the same 1400 W, which give about 678 var for 0.9 and
     * 1867 var for 0.6. The factors scene indexes the arrays derived here in parallel and has
     * exactly two bar positions and two colours.
     */
    private val factorValues = doubleArrayOf(0.9, 0.6)
    private val factorModels = factorValues.map { PowerCompensationLesson(ACTIVE_P, ACTIVE_P * tan(acos(it)), SUPPLY_VOLTAGE) }
    private val factorTitles = factorValues.map { "cos φ = ${posixFixed(it, 1)}" }.toTypedArray()
    private val factorCurrent = factorModels.map { "${posixFixed(it.current, 1)} A" }.toTypedArray()
    /**
     * Current squared equals the loss in watts for the 1 Ω line resistance named in the losses
     * scene.
     */
    private val factorLoss = factorModels.map { "${posixFixed(it.current * it.current, 1)} W" }.toTypedArray()
    private val compensationLabel = "${posixFixed(motor.current, 1)} → ${posixFixed(compensated.current, 1)} A"

    private val active = StageColors.lime
    private val reactive = StageColors.electron
    private val apparent = StageColors.amber
    private val dash54 = floatArrayOf(5f, 4f)
    private val resistivePowerLabel = "P = ${resistiveLoad.activePower.toInt()} unit(W)"
    private val motorPowerLabel = "P = ${motor.activePower.toInt()} unit(W)"

    /**
     * These hold the arguments of the current draw call. They are written only by the synchronized
     * draw and read by the scene helpers it calls; time drives the moving arrows and the
     * controller cycle.
     */
    private var progress = 0.0
    private var time = 0.0

    private fun sceneProgress(id: Int): Double = StagePainter.scene(progress, id)

    override val needsFormulas: Boolean get() = true

    /**
     * Synchronized so that the shared progress and time fields can't change during a frame. They
     * are assigned before any helper runs, so every scene sees this frame's values. The intro
     * easing scales only the overview scene.
     */
    @Synchronized
    override fun draw(p: StagePainter, stage: LessonStage, progress: Double, time: Double, intro: Double) {
        this.progress = progress
        this.time = time

        overview(p, sceneProgress(0) * StageMath.ease(intro))
        waveform(p, sceneProgress(1), inductive = false)
        waveform(p, sceneProgress(2), inductive = true)
        triangle(p, sceneProgress(3))
        factors(p, sceneProgress(4), losses = false)
        factors(p, sceneProgress(5), losses = true)
        compensation(p, sceneProgress(6))
        size(p, sceneProgress(7))
        degrees(p, sceneProgress(8))
        controller(p, sceneProgress(9))
        summary(p, sceneProgress(10))
    }

    private fun overview(p: StagePainter, alpha: Double) {
        // Below this visibility the scene is skipped, and every helper uses the same 0.003
        // cut-off.
        if (alpha <= 0.003) return
        p.lessonSymbol("motor", x = 200.0, y = 190.0, size = 120.0, color = apparent, alpha = alpha)
        p.lessonVector(45.0, 160.0, vx = 80.0, vy = 0.0, color = active, alpha = alpha)
        // The reactive arrow swings between −65 and +65 px at 1.3 rad per time unit, which repeats
        // about every 4.8 units (2π / 1.3).
        val q = sin(time * 1.3) * 65.0
        p.lessonVector(275.0, 220.0, vx = q, vy = 0.0, color = reactive, alpha = alpha)
        p.text("P arbeitet", x = 85.0, y = 122.0, color = active, alpha = alpha)
        p.text("Q pendelt", x = 315.0, y = 270.0, color = reactive, alpha = alpha)
        p.text("Scheinleistung auf der Leitung", x = 200.0, y = 320.0, size = 14.0, color = StageColors.nightMuted, alpha = alpha)
        p.mathChip("S = U · I", x = 200.0, y = 360.0, width = 240.0, color = apparent, alpha = alpha)
    }

    private fun waveform(p: StagePainter, alpha: Double, inductive: Boolean) {
        if (alpha <= 0.003) return
        val model = if (inductive) motor else resistiveLoad
        // Twice the apparent power is the vertical full scale. A value equal to maxPower sits 150
        // px above the baseline at y 255, zero sits on the baseline, and negative power falls
        // below it.
        val maxPower = 2.0 * model.apparentPower
        p.axis(30.0, 370.0, 255.0, alpha)
        val curve = p.path()
        // The curve uses 121 samples across 340 px. The angle covers two full cycles over the
        // width and is shifted by time · 0.6, so the curve scrolls.
        for (index in 0..120) {
            val proportion = index / 120.0
            val x = (30.0 + 340.0 * proportion).toFloat()
            val y = (255.0 - model.instantaneousPower(2.0 * PI * 2.0 * proportion - time * 0.6) / maxPower * 150.0).toFloat()
            if (index == 0) curve.moveTo(x, y) else curve.lineTo(x, y)
        }
        p.stroke(curve, active, 2.5, alpha, null)

        // The average line uses the same scale as the curve, so it lies at the model's activePower
        // level.
        val averageY = 255.0 - 150.0 * model.activePower / maxPower
        p.stroke(p.line(30.0, averageY, 370.0, averageY), apparent, 2.0, alpha, dash54)
        p.text("Mittelwert", x = 220.0, y = averageY - 42.0, size = 12.0, color = apparent, alpha = alpha)
        p.mathText(if (inductive) motorPowerLabel else resistivePowerLabel, x = 220.0, y = averageY - 20.0, size = 16.0, color = apparent, alpha = alpha)
        p.text(
            if (inductive) "Rückfluss unter die Nulllinie" else "Momentanleistung bleibt nicht negativ",
            x = 200.0,
            y = 310.0,
            size = 13.0,
            color = StageColors.nightInk,
            alpha = alpha,
        )
        if (!inductive) {
            p.text("Pulsieren mit doppelter Frequenz", x = 200.0, y = 340.0, size = 13.0, color = StageColors.nightMuted, alpha = alpha)
        }
        p.mathChip(if (inductive) "P = U · I · cos(φ)" else "p = u · i", x = 200.0, y = 382.0, width = 305.0, color = active, alpha = alpha)
    }

    private fun triangle(p: StagePainter, alpha: Double) {
        if (alpha <= 0.003) return
        // The scale is 0.115 px per W or var, so 1400 W gives 161 px across and about 1428 var
        // gives about 164 px up. The third vector joins the start point to the tip of the reactive
        // leg.
        val scale = 0.115
        val activeLength = motor.activePower * scale
        val reactiveLength = motor.reactivePower * scale
        p.lessonVector(75.0, 290.0, vx = activeLength, vy = 0.0, color = active, alpha = alpha)
        p.lessonVector(75.0 + activeLength, 290.0, vx = 0.0, vy = reactiveLength, color = reactive, alpha = alpha)
        p.lessonVector(75.0, 290.0, vx = activeLength, vy = reactiveLength, color = apparent, alpha = alpha)
        // These texts are fixed strings, so they don't follow changes to ACTIVE_P or POWER_FACTOR.
        p.text("P = 1,4 kW", x = 150.0, y = 315.0, size = 15.0, color = active, alpha = alpha)
        p.text("Q ≈ 1,43 kvar", x = 315.0, y = 210.0, size = 13.0, color = reactive, alpha = alpha)
        p.text("S = 2 kVA", x = 135.0, y = 175.0, size = 15.0, color = apparent, alpha = alpha)
        p.chip("S² = P² + Q²", x = 200.0, y = 375.0, width = 200.0, color = apparent, alpha = alpha)
    }

    private fun factors(p: StagePainter, alpha: Double, losses: Boolean) {
        if (alpha <= 0.003) return
        val x = doubleArrayOf(110.0, 290.0)
        val colors = intArrayOf(active, StageColors.proton)
        for (index in factorModels.indices) {
            val model = factorModels[index]
            // Bars grow upward from y 285, at 16 px per A of current or 1.65 px per W of loss. The
            // value label sits 16 px above the top of the bar.
            val rawHeight = if (losses) model.current * model.current else model.current
            val height = rawHeight * if (losses) 1.65 else 16.0
            p.fill(p.rect(x[index] - 38.0, 285.0 - height, 76.0, height, 7.0), StageColors.alpha(colors[index], 0.6), alpha)
            p.text(if (losses) factorLoss[index] else factorCurrent[index], x[index], 269.0 - height, size = 17.0, weight = 700, color = colors[index], alpha = alpha)
            p.text(factorTitles[index], x[index], 315.0, color = StageColors.nightInk, alpha = alpha)
        }
        p.text(if (losses) "Verlustleistung bei 1 Ω Leitungswiderstand" else "Je 1,4 kW an 230 V", x = 200.0, y = 350.0, size = 12.0, color = StageColors.nightMuted, alpha = alpha)
        if (losses) {
            p.mathChip("P_{V} = I^2 · R", x = 200.0, y = 390.0, width = 285.0, color = apparent, alpha = alpha)
        } else {
            p.chip("Gleiche Arbeit, anderer Strom", x = 200.0, y = 390.0, width = 285.0, color = apparent, alpha = alpha)
        }
    }

    private fun compensation(p: StagePainter, alpha: Double) {
        if (alpha <= 0.003) return
        val motorX = 210.0
        val capX = 325.0
        p.stroke(p.line(75.0, 145.0, 345.0, 145.0), StageColors.copper, 3.0, alpha)
        p.stroke(p.line(75.0, 300.0, 345.0, 300.0), StageColors.copper, 3.0, alpha)
        p.stroke(p.line(75.0, 145.0, 75.0, 193.0), StageColors.copper, 3.0, alpha)
        p.stroke(p.line(75.0, 237.0, 75.0, 300.0), StageColors.copper, 3.0, alpha)
        p.stroke(p.circle(75.0, 215.0, 22.0), apparent, 2.5, alpha)
        p.text("~", x = 75.0, y = 215.0, size = 28.0, color = apparent, alpha = alpha)
        p.text("230 V", x = 40.0, y = 265.0, size = 12.0, color = apparent, alpha = alpha)

        p.lessonSymbol("motor", x = motorX, y = 215.0, size = 70.0, color = apparent, alpha = alpha)
        // The leads stop at the symbol edges, using the half-heights declared after this method.
        p.stroke(p.line(motorX, 145.0, motorX, 215.0 - motorRadius), StageColors.copper, 3.0, alpha)
        p.stroke(p.line(motorX, 215.0 + motorRadius, motorX, 300.0), StageColors.copper, 3.0, alpha)

        p.lessonSymbol("capacitor", x = capX, y = 215.0, size = 70.0, rotation = PI / 2.0, color = reactive, alpha = alpha)
        p.stroke(p.line(capX, 145.0, capX, 215.0 - capacitorLead), StageColors.copper, 3.0, alpha)
        p.stroke(p.line(capX, 215.0 + capacitorLead, capX, 300.0), StageColors.copper, 3.0, alpha)
        // These junction dots repeat motorX and capX as literals, so they must change together
        // with those values.
        for (x in doubleArrayOf(210.0, 325.0)) {
            p.fill(p.circle(x, 145.0, 4.0), StageColors.copper, alpha)
            p.fill(p.circle(x, 300.0, 4.0), StageColors.copper, alpha)
        }

        // A smaller reactive arrow of ±22 px at 1.7 rad per time unit swings between the motor and
        // the capacitor.
        val q = sin(time * 1.7) * 22.0
        p.lessonVector(270.0, 215.0, vx = q, vy = 0.0, color = reactive, alpha = alpha)
        p.text("Q vor Ort", x = 270.0, y = 257.0, size = 12.0, color = reactive, alpha = alpha)
        p.chip(compensationLabel, x = 130.0, y = 95.0, width = 155.0, color = active, alpha = alpha)
        p.text("Motor + Kondensator parallel", x = 210.0, y = 327.0, size = 14.0, color = StageColors.nightInk, alpha = alpha)
        p.text("Wirkleistung bleibt gleich", x = 200.0, y = 355.0, size = 13.0, color = StageColors.nightMuted, alpha = alpha)
        p.mathChip("P = 1,4 unit(kW)", x = 200.0, y = 390.0, width = 255.0, color = active, alpha = alpha)
    }

    // Half-heights of the motor and capacitor symbols, where their leads attach
    private val motorRadius: Double = 23.333333333333332
    private val capacitorLead: Double = 30.625

    private fun size(p: StagePainter, alpha: Double) {
        if (alpha <= 0.003) return
        p.lessonSymbol("capacitor", x = 200.0, y = 145.0, size = 100.0, color = reactive, alpha = alpha)
        p.chip(sizeLabel, x = 200.0, y = 255.0, width = 255.0, color = reactive, alpha = alpha)
        p.text("bei 230 V und 50 Hz", x = 200.0, y = 292.0, size = 14.0, color = StageColors.nightInk, alpha = alpha)
        p.chip("QC = P · (tan φ₁ − tan φ₂)", x = 200.0, y = 345.0, width = 290.0, color = apparent, alpha = alpha)
        p.chip("C = QC / (2π · f · U²)", x = 200.0, y = 390.0, width = 270.0, color = reactive, alpha = alpha)
    }

    private fun degrees(p: StagePainter, alpha: Double) {
        if (alpha <= 0.003) return
        for (index in degreeModels.indices) {
            val model = degreeModels[index]
            // Columns start at x 45 and are 125 px apart, and their captions are centred 38 px to
            // the right of each column start.
            val x = 45.0 + index * 125.0
            // The scale is 0.08 px per var and keeps the sign, so a negative reactivePower gives a
            // vertical component opposite to the inductive case.
            val reactiveLength = model.reactivePower * 0.08
            p.lessonVector(x, 205.0, vx = 75.0, vy = 0.0, color = active, alpha = alpha)
            p.lessonVector(x + 75.0, 205.0, vx = 0.0, vy = reactiveLength, color = reactive, alpha = alpha)
            p.lessonVector(x, 205.0, vx = 75.0, vy = reactiveLength, color = apparent, alpha = alpha)
            p.text(degreeTitles[index], x = x + 38.0, y = 305.0, size = 14.0, color = StageColors.nightInk, alpha = alpha)
            p.text(
                when {
                    // The label depends only on the sign, and only an exact 0.0 falls through to
                    // "Q = 0".
                    model.reactivePower > 0.0 -> "induktiv"
                    model.reactivePower < 0.0 -> "kapazitiv"
                    else -> "Q = 0"
                },
                x = x + 38.0,
                y = 333.0,
                size = 12.0,
                color = reactive,
                alpha = alpha,
            )
        }
        p.chip("Nicht überkompensieren", x = 200.0, y = 385.0, width = 255.0, color = apparent, alpha = alpha)
    }

    private fun controller(p: StagePainter, alpha: Double) {
        if (alpha <= 0.003) return
        // Every 1.6 time units adds one stage and the count wraps after 3. For example, time 5
        // gives 3.125, which becomes 3, so all capacitors are on. At time 6.4 the count is back to
        // 0.
        val steps = ((time / 1.6) % 4.0).toInt()
        p.fill(p.rect(135.0, 75.0, 130.0, 65.0, 12.0), StageColors.nightRaised, alpha)
        p.text("Regler", x = 200.0, y = 97.0, size = 15.0, weight = 700, color = StageColors.nightInk, alpha = alpha)
        // coerceIn keeps the index within 0..3 even when a negative time gives a negative
        // remainder, such as −1 for time −2.
        p.text(controllerLabels[steps.coerceIn(0, 3)], x = 200.0, y = 122.0, size = 13.0, color = apparent, alpha = alpha)
        p.stroke(p.line(65.0, 170.0, 335.0, 170.0), StageColors.copper, 3.0, alpha)
        for (index in 0..2) {
            val x = 80.0 + index * 120.0
            // A step count of n switches on the first n capacitors, from left to right.
            val enabled = index < steps
            p.stroke(p.line(x, 170.0, x, 205.0), StageColors.copper, 2.0, alpha)
            // An open switch is drawn as a blade leaning 22 px sideways, and a closed one
            // continues straight down.
            p.stroke(p.line(x, 205.0, x + if (enabled) 0.0 else 22.0, 235.0), if (enabled) active else StageColors.nightMuted, 3.0, alpha)
            p.lessonSymbol("capacitor", x = x, y = 285.0, size = 70.0, color = if (enabled) reactive else StageColors.nightMuted, alpha = alpha)
            p.text(if (enabled) "EIN" else "AUS", x = x, y = 337.0, size = 13.0, color = if (enabled) active else StageColors.nightMuted, alpha = alpha)
        }
        p.chip("Automatisch nach Blindleistungsbedarf", x = 200.0, y = 385.0, width = 350.0, color = apparent, alpha = alpha)
    }

    private fun summary(p: StagePainter, alpha: Double) {
        if (alpha <= 0.003) return
        p.chip("P arbeitet · Q pendelt", x = 200.0, y = 110.0, width = 300.0, color = active, alpha = alpha)
        p.chip("S² = P² + Q²", x = 200.0, y = 155.0, width = 300.0, color = apparent, alpha = alpha)
        p.chip("Kondensator entlastet Leitung", x = 200.0, y = 200.0, width = 300.0, color = reactive, alpha = alpha)
    }
}
