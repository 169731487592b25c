/*
 * Draws an animated three-phase lesson on a 400-wide canvas, with scenes for rotating phasors,
 * star and delta wiring, line-voltage derivation, neutral current, power comparisons, a missing
 * line and constant total power. draw stores progress, time and intro in shared fields, then asks
 * each painter in a fixed order with its own opacity from StagePainter.scene. Every painter
 * returns at once below opacity 0.003, so only scenes near the current progress cost any work.
 * Values from ThreePhaseLesson that do not change are formatted once, when the object is
 * initialised, into the text fields. The painters then only look those texts up.
 */
package at.melratec.pro.lernbilder

import android.graphics.Canvas
import android.graphics.Path
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

internal object ThreePhaseStage : StageDrawing {
    private var progress = 0.0
    private var time = 0.0
    private var intro = 1.0
    private val model = ThreePhaseLesson()
    private val colors = intArrayOf(StageColors.copper, StageColors.electron, StageColors.lime)
    private val lineLabels = arrayOf("L1", "L2", "L3")
    /**
     * Flat x,y pairs for the L1, L2 and L3 terminals: (200,110) at the top and (90,285), (310,285)
     * at the bottom.
     */
    private val nodes = doubleArrayOf(200.0, 110.0, 90.0, 285.0, 310.0, 285.0)
    private val equal = doubleArrayOf(46.0, 46.0, 46.0)
    private val unequalLoads = doubleArrayOf(46.0, 92.0, 184.0)
    /**
     * Reused two-element output buffer for the neutral current in neutral, so that no array is
     * made per frame.
     */
    private val returnVector = DoubleArray(2)

    class NeutralTexts(
        val currents: Array<String>,
        val neutral: String,
        val volts: Array<String>
    )

    /**
     * Index 0 holds the texts for the equal load and index 1 for the unequal load; neutral picks
     * its entry by the same order.
     */
    internal val neutralTexts = listOf(equal, unequalLoads).map { load ->
        val neutral = model.neutralCurrent(load)
        // The factor 25 cancels out, so this is the plain magnitude of the neutral current phasor.
        val length = hypot(neutral[0] * 25.0, neutral[1] * 25.0) / 25.0
        val floating = model.floatingStarVoltage(load)
        NeutralTexts(
            Array(3) { "I${it + 1} = ${posixFixed(model.phaseVoltage / load[it], 2)} A" },
            "I_{N} = ${posixFixed(length, 2)} unit(A)",
            Array(3) {
                // The displayed phase voltage without a neutral is the distance from each source
                // phasor's tip to the shifted star point.
                posixFixed(hypot(model.voltagePhasorX(it) - floating[0], model.voltagePhasorY(it) - floating[1]), 0) +
                    " unit(V)"
            }
        )
    }
    /**
     * Index 0 is star and index 1 is delta, which matches the repeat index in comparison.
     */
    internal val comparisonPower = arrayOf(
        "${posixFixed(model.starPower(46.0) / 1000.0, 2)} kW",
        "${posixFixed(model.deltaPower(46.0) / 1000.0, 2)} kW"
    )
    internal val comparisonCurrent = arrayOf(
        "Ileiter = ${posixFixed(model.starLineCurrent(46.0), 0)} A",
        "Ileiter = ${posixFixed(model.deltaLineCurrent(46.0), 0)} A"
    )
    internal val powerTexts = run {
        // The value for 10 A and factor 1.0 is taken as apparent power S, and P is 0.8 of it.
        val apparent = model.power(10.0, 1.0)
        arrayOf(
            "P = ${posixFixed(apparent * 0.8 / 1000.0, 2)} kW",
            "S = ${posixFixed(apparent / 1000.0, 2)} kVA"
        )
    }

    private fun s(index: Int) = StagePainter.scene(progress, index)

    @Synchronized
    override fun draw(
        p: StagePainter,
        stage: LessonStage,
        progress: Double,
        time: Double,
        intro: Double
    ) {
        this.progress = progress
        this.time = time
        this.intro = intro
        // Scenes 0 and 1 share the wave drawing; in scene 0 it also fades in with the eased intro,
        // and max keeps it visible across both.
        waves(p, max(s(0) * StageMath.ease(intro), s(1)))
        network(p, s(2), false)
        difference(p, s(3))
        neutral(p, s(4), false)
        neutral(p, s(5), true)
        network(p, s(6), true)
        comparison(p, s(7))
        power(p, s(8))
        missing(p, s(9))
        constantPower(p, s(10))
        summary(p, s(11))
    }

    private fun waves(p: StagePainter, o: Double) {
        if (o <= 0.003) return
        // Dividing by the peak, √2 times the phase voltage, scales each wave to ±55 px around the
        // axis at y 295.
        val peak = kotlin.math.sqrt(2.0) * model.phaseVoltage
        repeat(3) { i ->
            val angle = time * 0.6 + ThreePhaseLesson.ANGLES[i]
            val color = colors[i]
            p.phasor(90.0, 150.0, 60.0, angle, color, opacity = o)
            // The y coordinate is subtracted because screen y grows downward, so positive angles
            // turn counter-clockwise.
            p.text(lineLabels[i], 90.0 + cos(angle) * 85.0, 150.0 - sin(angle) * 85.0, 12.0, color = color, alpha = o)

            val path: Path = p.path()
            // 121 points spread one full period across x 30 to 370.
            for (step in 0..120) {
                val q = step / 120.0
                val x = (30.0 + 340.0 * q).toFloat()
                val y = (295.0 -
                    model.instantaneousVoltage(i, q * 2.0 * PI + time * 0.6) / peak * 55.0).toFloat()
                if (step == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            p.stroke(path, color, 2.5, o, null)
        }
        p.text("120°", 280.0, 145.0, 32.0, color = StageColors.amber, alpha = o)
        axis(p, 30.0, 370.0, 295.0, o)
        p.chip("u1 + u2 + u3 = 0", 200.0, 390.0, 240.0, StageColors.amber, o)
    }

    private fun branch(
        p: StagePainter,
        sx: Double,
        sy: Double,
        ex: Double,
        ey: Double,
        color: Int,
        o: Double
    ) {
        val cx = (sx + ex) / 2.0
        val cy = (sy + ey) / 2.0
        val dx = ex - sx
        val dy = ey - sy
        val length = hypot(dx, dy)
        // This is a 16 px step along the branch, half the 32 px box width, so each wire stops
        // exactly at the box edge; the start and end points must differ, or length is zero.
        val ux = dx / length * 16.0
        val uy = dy / length * 16.0
        p.stroke(p.line(sx, sy, cx - ux, cy - uy), color, 2.5, o)
        p.stroke(p.line(cx + ux, cy + uy, ex, ey), color, 2.5, o)
        // Resistor box centred between both wire ends, turned along the branch
        val canvas: Canvas = p.canvas
        // The translate and rotate are undone in finally, so later drawing on the shared canvas
        // does not inherit the rotation.
        val save = canvas.save()
        val fx = cx.toFloat()
        val fy = cy.toFloat()
        try {
            canvas.translate(fx, fy)
            canvas.rotate(Math.toDegrees(atan2(dy, dx)).toFloat())
            p.stroke(p.rect(-16.0, -9.0, 32.0, 18.0), color, 2.5, o)
        } finally {
            canvas.restoreToCount(save)
        }
    }

    private fun network(p: StagePainter, o: Double, delta: Boolean) {
        if (o <= 0.003) return
        repeat(3) { i ->
            val x = nodes[i * 2]
            val y = nodes[i * 2 + 1]
            val next = (i + 1) % 3
            val nx: Double
            val ny: Double
            val color: Int
            // Delta joins terminal i to the next one around the ring (2 wraps to 0); star joins
            // every terminal to the centre at (200,220).
            if (delta) {
                nx = nodes[next * 2]
                ny = nodes[next * 2 + 1]
                color = colors[i]
            } else {
                color = colors[i]
                nx = 200.0
                ny = 220.0
            }
            branch(p, x, y, nx, ny, color, o)
            p.fill(p.circle(x, y, 4.0), colors[i], o)
            // The top terminal L1 has its label above it, and the two lower ones have theirs
            // below.
            p.text(lineLabels[i], x, y + if (i == 0) -28 else 28, color = colors[i], alpha = o)
        }
        if (!delta) {
            p.stroke(p.line(200.0, 220.0, 350.0, 220.0), StageColors.nightMuted, 2.5, o)
            p.fill(p.circle(200.0, 220.0, 4.0), StageColors.nightInk, o)
            p.text("N", 365.0, 220.0, color = StageColors.nightInk, alpha = o)
        }
        if (delta) {
            p.mathText("U_{str} = U_{leiter} ≈ 400 unit(V)", 200.0, 350.0, 17.0, alpha = o)
        } else {
            p.mathText("U_{str} = 230 unit(V)", 105.0, 350.0, 16.0, alpha = o)
            p.mathText("U_{leiter} ≈ 400 unit(V)", 290.0, 350.0, 16.0, alpha = o)
        }
        p.mathChip(
            if (delta) "I_{leiter} = sqrt(3) · I_{str}" else "I_{leiter} = I_{str}",
            200.0,
            390.0,
            280.0,
            StageColors.amber,
            o
        )
    }

    private fun difference(p: StagePainter, o: Double) {
        if (o <= 0.003) return
        val scale = 0.45
        val u1x = model.voltagePhasorX(0) * scale
        val u1y = model.voltagePhasorY(0) * scale
        val u2x = model.voltagePhasorX(1) * scale
        val u2y = model.voltagePhasorY(1) * scale
        val ox = 160.0
        val oy = 205.0
        lessonVector(p, ox, oy, u1x, u1y, colors[0], o)
        lessonVector(p, ox, oy, u2x, u2y, colors[1], o)
        // This vector runs from the tip of U2N to the tip of U1N, so it draws the difference U1N −
        // U2N; the minus on y again flips to screen coordinates.
        lessonVector(p, ox + u2x, oy - u2y, u1x - u2x, u1y - u2y, StageColors.amber, o)
        p.text("U1N", 270.0, 180.0, color = colors[0], alpha = o)
        p.text("U2N", 85.0, 325.0, color = colors[1], alpha = o)
        p.text("U12 = U1N − U2N", 250.0, 300.0, 13.0, color = StageColors.amber, alpha = o)
        p.chip("√3 · 230 V ≈ 398 V ≈ 400 V", 200.0, 385.0, 330.0, StageColors.amber, o)
    }

    private fun neutral(p: StagePainter, o: Double, unequal: Boolean) {
        if (o <= 0.003) return
        val load = if (unequal) unequalLoads else equal
        val text = neutralTexts[if (unequal) 1 else 0]
        var ox = 110.0
        var oy = 145.0
        repeat(3) { i ->
            val x = model.voltagePhasorX(i) / load[i] * 25.0
            val y = model.voltagePhasorY(i) / load[i] * 25.0
            lessonVector(p, ox, oy, x, y, colors[i], o)
            p.text(text.currents[i], 90.0 + i * 110.0, 90.0, 12.0, color = colors[i], alpha = o)
            // The current arrows are chained head to tail, so the last tip shows their sum; the
            // neutral arrow then starts there.
            ox += x
            oy -= y
        }
        // Fills returnVector for the chosen load; its arrow closes the chain back towards the
        // start.
        model.neutralCurrent(load, returnVector)
        lessonVector(
            p,
            ox,
            oy,
            returnVector[0] * 25.0,
            returnVector[1] * 25.0,
            StageColors.amber,
            o
        )
        if (unequal) {
            p.text("N führt den Rest", 200.0, 285.0, 13.0, alpha = o)
            p.mathChip(text.neutral, 200.0, 320.0, 260.0, StageColors.amber, o)
            p.text("Ohne N: Strangspannungen", 200.0, 354.0, 12.0, color = StageColors.proton, alpha = o)
            repeat(3) { i ->
                val start = 95.0 + i * 105.0
                p.mathText(text.volts[i], start, 379.0, 17.0, StageColors.proton, alpha = o)
                if (i < 2) p.text(";", start + 53.0, 379.0, 17.0, color = StageColors.proton, alpha = o)
            }
            p.text("Sternpunkt verschiebt sich · Widerstandsbeispiel", 200.0, 405.0, 11.0, alpha = o)
        } else {
            p.text("Gleiche Sinuslasten", 200.0, 310.0, 14.0, alpha = o)
            p.mathChip("I_{N} = 0", 200.0, 350.0, 260.0, StageColors.amber, o)
        }
    }

    private fun comparison(p: StagePainter, o: Double) {
        if (o <= 0.003) return
        repeat(2) { delta ->
            val isDelta = delta == 1
            val x = if (isDelta) 295.0 else 105.0
            // Bar height is the power divided by 60, so a 3 kW larger power gives a 50 px taller
            // bar, growing up from y 290.
            val height = ((if (isDelta) model.deltaPower(46.0) else model.starPower(46.0)) / 60.0)
            val bar = p.rect(x - 35.0, 290.0 - height, 70.0, height, 7.0)
            p.fill(bar, if (isDelta) StageColors.copper else StageColors.electron, o)
            p.text(
                if (isDelta) "Dreieck" else "Stern",
                x,
                320.0,
                color = if (isDelta) StageColors.copper else StageColors.electron,
                alpha = o
            )
            p.text(comparisonPower[delta], x, 100.0, color = StageColors.nightInk, alpha = o)
            p.text(comparisonCurrent[delta], x, 350.0, 12.0, alpha = o)
        }
        p.text("Gleiche Widerstände", 200.0, 375.0, 12.0, color = StageColors.nightMuted, alpha = o)
        p.mathText("R = 46 unit(Ω)", 105.0, 398.0, 17.0, StageColors.amber, alpha = o)
        p.mathText("P_{Δ} = 3 · P_{Y}", 285.0, 398.0, 17.0, StageColors.amber, alpha = o)
    }

    private fun power(p: StagePainter, o: Double) {
        if (o <= 0.003) return
        val apparent = model.power(10.0, 1.0)
        // With cos φ = 0.8, sin φ = √(1 − 0.64) = 0.6, so Q is 0.6 times S.
        val reactive = apparent * sqrt(1.0 - 0.8 * 0.8)
        val ox = 65.0
        val oy = 290.0
        // P is already scaled to pixels here, but Q is divided by 25 where it is used; both use 25
        // units per pixel.
        val active = 0.8 * apparent / 25.0
        lessonVector(p, ox, oy, active, 0.0, StageColors.lime, o)
        lessonVector(p, ox + active, oy, 0.0, reactive / 25.0, StageColors.electron, o)
        // P runs horizontally, Q goes up from P's tip, and S is the amber hypotenuse from the
        // common origin.
        lessonVector(p, ox, oy, active, reactive / 25.0, StageColors.amber, o)
        p.text(powerTexts[0], 160.0, 315.0, color = StageColors.lime, alpha = o)
        p.text(powerTexts[1], 145.0, 150.0, color = StageColors.amber, alpha = o)
        p.mathText("I_{leiter} = 10 unit(A)", 105.0, 352.0, 16.0, alpha = o)
        p.mathText("cos(φ) = 0,8", 290.0, 352.0, 16.0, alpha = o)
        p.mathChip(
            "P = sqrt(3) · U_{leiter} · I_{leiter} · cos(φ)",
            200.0,
            395.0,
            360.0,
            StageColors.lime,
            o
        )
    }

    private fun missing(p: StagePainter, o: Double) {
        if (o <= 0.003) return
        repeat(2) { index ->
            val withNeutral = index == 0
            val x = if (withNeutral) 105.0 else 295.0
            // Heights are relative to full star power, which would be 210 px; the 2/3 and 1/2
            // labels below are fixed text and are not computed.
            val height = model.missingLinePower(46.0, withNeutral) / model.starPower(46.0) * 210.0
            val bar = p.rect(x - 35.0, 300.0 - height, 70.0, height, 7.0)
            p.fill(bar, if (withNeutral) StageColors.electron else StageColors.copper, o)
            p.text(if (withNeutral) "mit N" else "ohne N", x, 100.0, alpha = o)
            p.text(if (withNeutral) "2/3" else "1/2", x, 325.0, 24.0, color = StageColors.amber, alpha = o)
            p.text(if (withNeutral) "je 230 V" else "je ≈ 200 V", x, 355.0, 14.0, alpha = o)
        }
        p.text("Ein Außenleiter fehlt · drei gleiche Heizwiderstände", 200.0, 390.0, 11.0, alpha = o)
    }

    private fun constantPower(p: StagePainter, o: Double) {
        if (o <= 0.003) return
        val totalPower = model.power(5.0, 1.0)
        repeat(3) { i ->
            val color = colors[i]
            val path = p.path()
            for (step in 0..120) {
                val q = step / 120.0
                val x = (30.0 + 340.0 * q).toFloat()
                // Time is subtracted here, unlike in waves, so these curves move the other way.
                val angle = q * 2.0 * PI - time * 0.5
                // Each curve is voltage times a current of 5 A peak √2 with the phase's angle,
                // normalised by totalPower and drawn at 150 px per unit above y 300.
                val power =
                    model.instantaneousVoltage(i, angle) * kotlin.math.sqrt(2.0) * 5.0 *
                        sin(angle + ThreePhaseLesson.ANGLES[i]) / totalPower * 150.0
                val y = (300.0 - power).toFloat()
                if (step == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            p.stroke(path, color, 2.5, o, null)
        }
        // The line at y 150 is 300 − 150, where a value equal to totalPower is drawn; this is the
        // constant sum the scene describes.
        p.stroke(p.line(30.0, 150.0, 370.0, 150.0), StageColors.amber, 3.0, o)
        p.text("Summe der drei Leistungen", 200.0, 87.0, 13.0, color = StageColors.nightMuted, alpha = o)
        p.mathText("P = 3,45 unit(kW)", 200.0, 120.0, 17.0, StageColors.amber, alpha = o)
        p.text("Einzelleistungen pulsieren · ihre Summe bleibt gleich", 200.0, 355.0, 11.0, alpha = o)
        p.chip("Symmetrische sinusförmige Last", 200.0, 390.0, 340.0, StageColors.lime, o)
    }

    private fun summary(p: StagePainter, o: Double) {
        if (o <= 0.003) return
        p.text("Stern", 200.0, 95.0, 14.0, color = StageColors.electron, alpha = o)
        p.mathChip(
            "U_{leiter} = sqrt(3) · U_{str}",
            200.0,
            132.0,
            310.0,
            StageColors.electron,
            o
        )
        p.text("Dreieck", 200.0, 188.0, 14.0, color = StageColors.copper, alpha = o)
        p.mathChip(
            "I_{leiter} = sqrt(3) · I_{str}",
            200.0,
            225.0,
            310.0,
            StageColors.copper,
            o
        )
        p.text("Drei gleiche Sinusströme", 200.0, 281.0, 14.0, color = StageColors.lime, alpha = o)
        p.mathChip("I_{N} = 0", 200.0, 318.0, 310.0, StageColors.lime, o)
    }

    /**
     * Tells the caller that this stage draws formula text through mathText and mathChip.
     */
    override val needsFormulas: Boolean
        get() = true
}
