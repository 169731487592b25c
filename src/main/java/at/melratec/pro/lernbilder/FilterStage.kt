/*
 * Draws an animated RC filter lesson as a series of scenes on a StagePainter. draw stores progress
 * and time in shared fields, then calls each scene helper with an opacity from sceneValue. Each
 * helper returns early when that opacity is at or below 0.003, so scenes fade in and out only
 * through alpha. The curves are sampled at 121 points, and their values come from RCFilterLesson:
 * the model instance for waveforms, gain and decibels, and companion functions for square waves
 * and load power.
 */
package at.melratec.pro.lernbilder

import android.graphics.Path
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

object FilterStage : StageDrawing {
    /**
     * Single model instance used for the circuit and cutoff waveforms, both frequency-response
     * plots and the cutoff chip.
     */
    private val model = RCFilterLesson()
    private val low = StageColors.electron
    private val high = StageColors.copper
    private val dash44 = floatArrayOf(4f, 4f)
    /**
     * Decade labels for the log axes. Sample u maps to 10^(4u−2) at x = 40 + 320u, so each decade
     * lies 80 px apart and the label "1" sits at x = 200.
     */
    private val axisLabels = arrayOf("0,01", "0,1", "1", "10", "100")
    /**
     * Label x positions for matching, the same decade spacing used by response.
     */
    private val matchingX = doubleArrayOf(40.0, 120.0, 200.0, 280.0, 360.0)
    /**
     * Indexed by channel of the squareResponse result, so channels 0, 1 and 2 are drawn grey, low
     * and high as the legend in square states.
     */
    private val squareColors = intArrayOf(StageColors.nightMuted, low, high)
    /**
     * Reused as the out buffer of every squareResponse call, so each result is read by index
     * before the next call.
     */
    private val squareState = DoubleArray(3)
    /**
     * Built once when the object initialises, with the model cutoff rounded to one decimal.
     */
    private val cutoffChip = "f_g = " + posixFixed(model.cutoff, 1) + " unit(Hz)"

    // Half the drawn length of a crossover symbol, used for its connecting leads.
    private val lead = 21.875
    /**
     * Polylines as flat x,y pairs. Both feeds leave the input at (40, 215), turn at x = 80 and end
     * at x = 145 on their branch row (155 or 280). The returns run from the speaker edge at x =
     * 310 over x = 345 and y = 350 back to x = 40.
     */
    private val bassFeed = doubleArrayOf(40.0, 215.0, 80.0, 215.0, 80.0, 155.0, 145.0, 155.0)
    private val trebleFeed = doubleArrayOf(40.0, 215.0, 80.0, 215.0, 80.0, 280.0, 145.0, 280.0)
    private val bassReturn = doubleArrayOf(310.0, 155.0, 345.0, 155.0, 345.0, 350.0, 40.0, 350.0)
    private val trebleReturn = doubleArrayOf(310.0, 280.0, 345.0, 280.0, 345.0, 350.0, 40.0, 350.0)

    /**
     * Written by draw and read by sceneValue and the animated scenes, so they only hold valid
     * values during a draw call.
     */
    private var progress = 0.0
    private var time = 0.0

    private fun sceneValue(n: Int) = StagePainter.scene(progress, n)

    override val needsFormulas: Boolean
        get() = true

    /**
     * Synchronized because each call overwrites the shared progress and time fields that the
     * helpers read.
     */
    @Synchronized
    override fun draw(
        p: StagePainter,
        stage: LessonStage,
        progress: Double,
        time: Double,
        intro: Double,
    ) {
        this.progress = progress
        this.time = time
        // Scene 0 (eased by intro) and scene 5 both show the linear response plot. Taking the max
        // draws it once at the stronger opacity instead of stacking two copies.
        response(p, max(sceneValue(0) * StageMath.ease(intro), sceneValue(5)), false)
        circuit(p, sceneValue(1), false)
        circuit(p, sceneValue(2), true)
        locus(p, sceneValue(3))
        cutoff(p, sceneValue(4))
        response(p, sceneValue(6), true)
        square(p, sceneValue(7))
        matching(p, sceneValue(8))
        crossover(p, sceneValue(9))
        summary(p, sceneValue(10))
    }

    private fun circuit(p: StagePainter, o: Double, highPass: Boolean) {
        if (o <= 0.003) return
        val color = if (highPass) high else low
        // The upper wire has a gap from x = 120 to 190 where the series element goes. The shunt
        // element sits at x = 285 between the rails at y = 125 and y = 210.
        p.stroke(p.line(45.0, 125.0, 120.0, 125.0), StageColors.nightInk, 2.0, o)
        p.stroke(p.line(190.0, 125.0, 350.0, 125.0), StageColors.nightInk, 2.0, o)
        p.stroke(p.line(45.0, 210.0, 350.0, 210.0), StageColors.nightInk, 2.0, o)
        // High-pass puts the capacitor plates (x = 148 and 162) in series and a resistor box in
        // the shunt. Low-pass puts a resistor box in series and horizontal plates in the shunt.
        if (highPass) {
            p.stroke(p.line(120.0, 125.0, 148.0, 125.0), color, 2.5, o)
            p.stroke(p.line(148.0, 108.0, 148.0, 142.0), color, 3.0, o)
            p.stroke(p.line(162.0, 108.0, 162.0, 142.0), color, 3.0, o)
            p.stroke(p.line(162.0, 125.0, 190.0, 125.0), color, 2.5, o)
            p.stroke(p.line(285.0, 125.0, 285.0, 152.0), high, 2.5, o)
            p.stroke(p.rect(275.0, 152.0, 20.0, 32.0), high, 2.5, o)
            p.stroke(p.line(285.0, 184.0, 285.0, 210.0), high, 2.5, o)
        } else {
            p.stroke(p.line(120.0, 125.0, 133.0, 125.0), high, 2.5, o)
            p.stroke(p.rect(133.0, 115.0, 44.0, 20.0), high, 2.5, o)
            p.stroke(p.line(177.0, 125.0, 190.0, 125.0), high, 2.5, o)
            p.stroke(p.line(285.0, 125.0, 285.0, 160.0), low, 2.5, o)
            p.stroke(p.line(267.0, 160.0, 303.0, 160.0), low, 3.0, o)
            p.stroke(p.line(267.0, 174.0, 303.0, 174.0), low, 3.0, o)
            p.stroke(p.line(285.0, 174.0, 285.0, 210.0), low, 2.5, o)
        }
        p.text(if (highPass) "C" else "R", 155.0, 90.0, color = color, alpha = o)
        p.text(if (highPass) "R" else "C", 258.0, 170.0, color = color, alpha = o)
        p.text("Ue", 45.0, 167.0, color = StageColors.amber, alpha = o)
        p.text("Ua", 348.0, 167.0, color = color, alpha = o)
        p.fill(p.circle(285.0, 125.0, 4.0), color, o)
        p.fill(p.circle(285.0, 210.0, 4.0), color, o)
        // Channel 0 draws the input on baseline 270 and channel 1 draws the output on baseline
        // 330.
        intArrayOf(270, 330).forEachIndexed { channel, baseline ->
            val output = channel == 1
            p.axis(35.0, 365.0, baseline.toDouble(), o)
            val line: Path = p.path()
            for (i in 0..120) {
                val u = i / 120.0
                val x = (35 + u * 330).toFloat()
                // The phase spans two periods (4π) across the 330 px width and shifts with
                // time·0.5, so the wave scrolls.
                val phase = u * 4 * PI - time * 0.5
                val y = (
                    baseline - (
                        if (output) model.output(phase, 0.2, highPass) +
                            model.output(phase * 8, 1.6, highPass) * 0.45
                        else sin(phase) + sin(phase * 8) * 0.45
                        ) * 23.0
                    ).toFloat()
                if (i == 0) line.moveTo(x, y) else line.lineTo(x, y)
            }
            p.stroke(line, if (output) color else StageColors.amber, 2.5, o, null)
        }
        p.chip(
            if (highPass) "Hochpass · Ausgang an R" else "Tiefpass · Ausgang an C",
            200.0,
            390.0,
            285.0,
            color,
            o,
        )
    }

    private fun locus(p: StagePainter, o: Double) {
        if (o <= 0.003) return
        // As sin sweeps −1..1 the ratio swings between 0.1 and 10. The point (x, y) = (1,
        // −r)/(1+r²) satisfies (x−½)² + y² = ¼, so the vector tip stays on the drawn circle of
        // radius 135 = 270/2. For example, r = 1 gives x = 0.5 and y = −0.5.
        val ratio = 10.0.pow(sin(time * 0.4))
        val denominator = 1 + ratio * ratio
        val x = 1 / denominator
        val y = -ratio / denominator
        p.stroke(p.circle(200.0, 200.0, 135.0), StageColors.nightMuted, 1.0, o * 0.5)
        p.lessonVector(65.0, 200.0, 270.0, 0.0, StageColors.amber, o)
        p.lessonVector(65.0, 200.0, 270 * x, 270 * y, low, o)
        // Starts at the tip of the first vector. The components of the two add to (270, 0), so the
        // triangle always closes on the amber U vector.
        p.lessonVector(65 + 270 * x, 200 - 270 * y, 270 * (1 - x), -270 * y, high, o)
        p.text("U", 350.0, 185.0, color = StageColors.amber, alpha = o)
        p.text("UC", 100.0, 285.0, color = low, alpha = o)
        p.text("UR", 305.0, 285.0, color = high, alpha = o)
        p.text("Vektorsumme · rechter Winkel", 200.0, 350.0, 13.0, alpha = o)
        p.mathChip("vec(U_C) + vec(U_R) = vec(U)", 200.0, 390.0, 330.0, StageColors.amber, o)
    }

    private fun cutoff(p: StagePainter, o: Double) {
        if (o <= 0.003) return
        // Low-pass is drawn on baseline 155 and high-pass on 255. Each shows a muted reference
        // sine and the model output, both scaled to 35 px.
        booleanArrayOf(false, true).forEachIndexed { channel, highPass ->
            val baseline = if (channel == 0) 155.0 else 255.0
            p.axis(35.0, 365.0, baseline, o)
            val reference = p.path()
            for (i in 0..120) {
                val x = (35 + i / 120.0 * 330).toFloat()
                val y = (baseline - sin(i / 120.0 * 4 * PI) * 35).toFloat()
                if (i == 0) reference.moveTo(x, y) else reference.lineTo(x, y)
            }
            p.stroke(reference, StageColors.nightMuted, 2.5, o, null)
            val response = p.path()
            for (i in 0..120) {
                val x = (35 + i / 120.0 * 330).toFloat()
                val y = (baseline - model.output(i / 120.0 * 4 * PI, 1.0, highPass) * 35.0).toFloat()
                if (i == 0) response.moveTo(x, y) else response.lineTo(x, y)
            }
            p.stroke(response, if (highPass) high else low, 2.5, o, null)
            p.text(
                if (highPass) "Hochpass +45° · eilt vor" else "Tiefpass −45° · eilt nach",
                200.0,
                baseline - 60.0,
                color = if (highPass) high else low,
                alpha = o,
            )
        }
        p.mathText("R = 1,6 unit(kΩ)", 105.0, 315.0, 16.0, StageColors.nightInk, alpha = o)
        p.mathText("C = 100 unit(nF)", 295.0, 315.0, 16.0, StageColors.nightInk, alpha = o)
        p.mathChip(cutoffChip, 105.0, 375.0, 175.0, StageColors.amber, o)
        p.mathChip(
            "U_a = 70,7 unit(%)",
            295.0,
            375.0,
            175.0,
            StageColors.amber,
            o,
        )
    }

    /**
     * The db flag switches between linear gain and decibels. (dB + 40) / 40 maps −40 dB to the
     * axis and 0 dB to 180 px above it. For example, −3.01 dB gives about 0.925, which is y ≈
     * 133.5.
     */
    private fun response(p: StagePainter, o: Double, db: Boolean) {
        if (o <= 0.003) return
        p.axis(40.0, 365.0, 300.0, o)
        for (i in 0 until 5) {
            val x = i * 80.0 + 40.0
            p.stroke(p.line(x, 120.0, x, 300.0), StageColors.nightMuted, 1.0, o * 0.3)
            p.text(axisLabels[i], x, 322.0, 12.0, alpha = o)
        }
        // The index is unused; the flag alone selects the colour and the model branch.
        booleanArrayOf(false, true).forEachIndexed { _, highPass ->
            val color = if (highPass) high else low
            val line = p.path()
            for (i in 0..120) {
                val u = i / 120.0
                val value = 10.0.pow(u * 4 - 2)
                val amount = if (db) (model.decibels(value, highPass) + 40) / 40.0 else model.gain(value, highPass)
                val x = (40 + u * 320).toFloat()
                val y = (300 - amount * 180).toFloat()
                if (i == 0) line.moveTo(x, y) else line.lineTo(x, y)
            }
            p.stroke(line, color, 2.5, o, null)
        }
        // The marker sits at x = 200, where f / f_g = 1. The linear case uses 1/√2 ≈ 0.707, giving
        // y ≈ 172.7.
        val amount = if (db) (model.decibels(1.0, false) + 40) / 40.0 else 1.0 / kotlin.math.sqrt(2.0)
        p.fill(p.circle(200.0, 300 - amount * 180, 5.0), StageColors.amber, o)
        p.text(if (db) "0 dB" else "1", 20.0, 120.0, 12.0, alpha = o)
        p.text(if (db) "−40 dB" else "0", 20.0, 300.0, 11.0, alpha = o)
        p.text("Tiefpass", 90.0, 90.0, color = low, alpha = o)
        p.text("Hochpass", 295.0, 90.0, color = high, alpha = o)
        p.mathText("f / f_g", 135.0, 353.0, 16.0, alpha = o)
        p.text("logarithmisch", 255.0, 353.0, 12.0, alpha = o)
        if (db) {
            p.text("Bei der Grenzfrequenz: −3,01 dB", 200.0, 383.0, 13.0, color = StageColors.amber, alpha = o)
            p.text("Asymptotisch −20 dB pro Dekade", 200.0, 405.0, 12.0, alpha = o)
        } else p.chip("Bei fg schneiden sich beide bei 70,7 %", 200.0, 395.0, 355.0, StageColors.amber, o)
    }

    private fun square(p: StagePainter, o: Double) {
        if (o <= 0.003) return
        // The top row uses tau 0.03 and the bottom row uses 2.0. The caption is chosen by tau < 1.
        intArrayOf(175, 315).forEachIndexed { row, baseline ->
            val tau = if (row == 0) 0.03 else 2.0
            val description = if (tau < 1) "τ klein: gerundete Flanken" else "τ groß: kleine, fast dreieckige Welligkeit"
            p.text(description, 200.0, baseline - 75.0, 13.0, alpha = o)
            p.axis(30.0, 370.0, baseline.toDouble(), o)
            for (channel in 0..2) {
                val line = p.path()
                for (i in 0..120) {
                    val u = i / 120.0
                    val x = (30 + u * 340).toFloat()
                    // Maps u onto 0..2.999, and each channel pass recomputes the same sample and
                    // reads only its own index.
                    val signal = RCFilterLesson.squareResponse(u * 2.999, tau = tau, out = squareState)[channel]
                    val y = (baseline - signal * 48).toFloat()
                    if (i == 0) line.moveTo(x, y) else line.lineTo(x, y)
                }
                p.stroke(line, squareColors[channel], 2.5, o, null)
            }
        }
        p.text("Eingang grau · UC blau · UR orange", 200.0, 385.0, 13.0, alpha = o)
    }

    private fun matching(p: StagePainter, o: Double) {
        if (o <= 0.003) return
        p.axis(40.0, 360.0, 250.0, o)
        val curve = p.path()
        for (i in 0..120) {
            val u = i / 120.0
            val x = (40 + u * 320).toFloat()
            // Sweeps R_a / R_i from 0.01 to 100 on the same log mapping as response, scaled to 150
            // px. The dashed line at x = 200 marks a ratio of 1.
            val y = (250 - RCFilterLesson.relativeLoadPower(10.0.pow(u * 4 - 2)) * 150).toFloat()
            if (i == 0) curve.moveTo(x, y) else curve.lineTo(x, y)
        }
        p.stroke(curve, StageColors.lime, 2.5, o, null)
        p.stroke(p.line(200.0, 100.0, 200.0, 250.0), StageColors.amber, 1.5, o, dash44)
        p.mathText("P / P_{max}", 65.0, 90.0, 16.0, alpha = o)
        p.mathText("R_a / R_i", 200.0, 293.0, 16.0, alpha = o)
        for (i in axisLabels.indices) p.text(axisLabels[i], matchingX[i], 269.0, 12.0, alpha = o)
        p.mathChip("R_a = R_i", 105.0, 335.0, 170.0, StageColors.lime, o)
        p.mathChip(
            "η = 50 unit(%)",
            295.0,
            335.0,
            170.0,
            StageColors.lime,
            o,
        )
        p.mathChip("U = U_0 / 2", 200.0, 390.0, 230.0, StageColors.lime, o)
    }

    private fun crossover(p: StagePainter, o: Double) {
        if (o <= 0.003) return
        // Bass is drawn first on row 155 with a coil in low colour, and treble follows on row 280
        // with a capacitor in high colour.
        booleanArrayOf(true, false).forEach { bass ->
            val baseline = if (bass) 155.0 else 280.0
            val color = if (bass) low else high
            p.stroke(p.polyline(if (bass) bassFeed else trebleFeed), StageColors.nightInk, 2.5, o)
            p.lessonSymbol(if (bass) "coil" else "capacitor", 170.0, baseline, 50.0, color = color, alpha = o)
            // The leads stop lead px either side of the symbol centre at x = 170. The right lead
            // ends at 260, the left edge of the speaker circle (285 − 25).
            p.stroke(p.line(145.0, baseline, 170.0 - lead, baseline), color, 2.5, o)
            p.stroke(p.line(170.0 + lead, baseline, 260.0, baseline), color, 2.5, o)
            p.stroke(p.circle(285.0, baseline, 25.0), color, 2.5, o)
            p.text("LS", 285.0, baseline, color = color, alpha = o)
            p.text(if (bass) "Bass · Tiefpass" else "Höhen · Hochpass", 225.0, baseline - 45.0, color = color, alpha = o)
            p.stroke(p.polyline(if (bass) bassReturn else trebleReturn), StageColors.nightMuted, 2.0, o)
        }
        p.text("Prinzip · reale Lautsprecherlast nicht konstant", 200.0, 390.0, 12.0, alpha = o)
    }

    /**
     * A closing card with three chips, each coloured like its matching scene.
     */
    private fun summary(p: StagePainter, o: Double) {
        if (o <= 0.003) return
        p.chip("Tiefpass: an C", 200.0, 130.0, 230.0, low, o)
        p.chip("Hochpass: an R", 200.0, 185.0, 230.0, high, o)
        p.chip("fg = 1 / (2πRC)", 200.0, 240.0, 230.0, StageColors.amber, o)
    }

}
