/*
 * Paints a fourteen-scene animated lesson on electromagnetic induction onto a StagePainter. The
 * draw method turns the lesson progress into one opacity per scene through StagePainter.scene and
 * passes each to its own private scene method. Each scene method returns at once when its opacity
 * is at most 0.003, so draw can call all of them on every frame. Motion comes from the time
 * argument, which most scenes wrap with a modulo so that their animation repeats. The rod scene
 * caches its unchanging layers with paired stillStart and stillFinish calls.
 */
@file:JvmName("InductionStageKt")

package at.melratec.pro.lernbilder

import android.graphics.Path
import at.melratec.pro.color
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

internal object InductionStage : StageDrawing {

    override val needsFormulas = true

    // Field colors beyond the shared StageColors palette.
    private val white = color(0xFFFFFF)
    private val lime50 = StageColors.alpha(StageColors.lime, 0.5)
    private val discGrey = StageColors.alpha(color(0xB8BEC8), 0.6)
    private val frameGrey = StageColors.alpha(color(0x8A9BB5), 0.8)

    private val dashed55 = floatArrayOf(5f, 5f)
    private val dashed44 = floatArrayOf(4f, 4f)
    /**
     * lawY, lawTurns, lawSpeed and lawLabel are parallel arrays read by one index in coilField, so
     * they must keep the same length: row 0 is few turns moving slowly, row 1 is many turns moving
     * fast.
     */
    private val lawY = doubleArrayOf(140.0, 270.0)
    private val lawTurns = intArrayOf(4, 10)
    private val lawSpeed = doubleArrayOf(0.5, 1.6)
    private val lawLabel = arrayOf("wenig Windungen, langsam", "viele Windungen, schnell")
    /**
     * Rows are x, y, width, height. Together they outline a closed iron frame spanning x 80 to 320
     * and y 120 to 300, with 30 px thick legs; twoCoils winds its coils around the left and right
     * legs.
     */
    private val frame = arrayOf(
        doubleArrayOf(80.0, 120.0, 240.0, 30.0),      // top
        doubleArrayOf(80.0, 270.0, 240.0, 30.0),      // bottom
        doubleArrayOf(80.0, 120.0, 30.0, 180.0),      // left
        doubleArrayOf(290.0, 120.0, 30.0, 180.0),     // right
    )
    /**
     * itemSymbols and itemLabels are matched by index in everywhere, which reads exactly five
     * entries from each.
     */
    private val itemSymbols = arrayOf("sine", "transformer", "coil", "power", "motor")
    private val itemLabels = arrayOf(
        "Generator", "Transformator", "Z\u00fcndspule",
        "Induktionsherd", "Wirbelstrombremse",
    )

    // Keys passed to stillStart for the rod scene's static layers.
    private val rodField = Any()
    /**
     * Each key is a separate Any instance, so the rod scene's field layer and caption layer are
     * passed to stillStart as two distinct keys.
     */
    private val rodCaption = Any()

    /**
     * Scene opacity for scene index at lesson progress s, taken from StagePainter.scene.
     */
    private fun v(s: Double, index: Int): Double = StagePainter.scene(s, index)

    /**
     * Call order is paint order: when two scenes cross-fade, the later call draws over the earlier
     * one.
     */
    override fun draw(
        p: StagePainter,
        stage: LessonStage,
        progress: Double,
        time: Double,
        intro: Double,
    ) {
        // The magnet and coil stay visible through scenes 0, 1, 2 and 4.
        val magnet = max(
            max(v(progress, 0) * StageMath.ease(intro), v(progress, 1)),
            max(v(progress, 2), v(progress, 4)),
        )
        // Only the opacities of scenes 1 and 4 are passed in; magnetCoil reads the opacity of
        // scene 2 itself.
        magnetCoil(
            p, progress, time,
            magnetAlpha = magnet,
            showFlux = v(progress, 1),
            lenz = v(progress, 4),
        )
        coilField(p, time, v(progress, 3))
        rod(p, time, v(progress, 5))
        disc(p, time, v(progress, 6))
        twoCoils(p, time, v(progress, 7))
        selfInduction(p, time, v(progress, 8))
        inductance(p, time, v(progress, 9))
        timeConstant(p, v(progress, 10))
        switchOff(p, time, v(progress, 11))
        everywhere(p, v(progress, 12))
        summary(p, v(progress, 13))
    }

    /**
     * Places the turns evenly along the length, one per length/turns slot. The minus 6 is half the
     * 12 px ellipse width. For example, 8 turns over 120 px gives 15 px spacing, with the first
     * turn at cx + 1.5. Each turn is 84 px tall and centred on cy. A turn count of 0 draws
     * nothing.
     */
    private fun coil(p: StagePainter, cx: Double, cy: Double, turns: Int, length: Double, alpha: Double) {
        for (i in 0 until turns) {
            val x = cx + length * (i + 0.5) / turns - 6.0
            p.stroke(p.ellipse(x, cy - 42, 12.0, 84.0), StageColors.copper, 3.0, alpha)
        }
    }

    /**
     * cx is the left edge. The S half spans cx to cx+50 and the N half spans cx+50 to cx+100, both
     * 36 px tall and centred on cy.
     */
    private fun magnet(p: StagePainter, cx: Double, cy: Double, alpha: Double) {
        val top = cy - 18.0
        p.fill(p.rect(cx, top, 50.0, 36.0, 4.0), StageColors.proton, alpha)
        p.fill(p.rect(cx + 50, top, 50.0, 36.0, 4.0), StageColors.electron, alpha)
        p.text("S", cx + 25, cy, 16.0, 800, white, alpha = alpha)
        p.text("N", cx + 75, cy, 16.0, 800, white, alpha = alpha)
    }

    private fun meter(p: StagePainter, cx: Double, cy: Double, value: Double, alpha: Double) {
        p.fill(p.circle(cx, cy, 34.0), StageColors.nightRaised, alpha)
        p.stroke(p.circle(cx, cy, 34.0), StageColors.nightInk, 2.0, alpha)
        // The value is clamped to −1..1 and used directly as radians from straight up. The needle
        // therefore swings at most about 57° either way: 0.5 gives −π/2 + 0.5.
        val angle = -PI / 2.0 + value.coerceIn(-1.0, 1.0) * 1.0
        val len = 26.0
        p.stroke(p.line(cx, cy + 10, cx + cos(angle) * len, cy + 10 + sin(angle) * len), StageColors.amber, 3.0, alpha)
        p.text("0", cx, cy - 20, 9.0, color = StageColors.nightMuted, alpha = alpha)
    }

    /** A magnet moving in and out of a coil, with flux, meter and Lenz scenes. */
    private fun magnetCoil(
        p: StagePainter,
        progress: Double,
        time: Double,
        magnetAlpha: Double,
        showFlux: Double,
        lenz: Double,
    ) {
        if (magnetAlpha <= 0.003) return
        // mx is the magnet's left edge, matching the cx parameter of magnet.
        val mx = InductionLessonMagnet.x(time)
        val v = InductionLessonMagnet.normalizedVelocity(time)

        coil(p, 200.0, 190.0, 8, 120.0, magnetAlpha)
        p.stroke(p.line(200.0, 232.0, 200.0, 300.0, 300.0, 300.0), StageColors.copper, 2.5, magnetAlpha)
        p.stroke(p.line(320.0, 232.0, 320.0, 260.0), StageColors.copper, 2.5, magnetAlpha)
        meter(p, 320.0, 300.0, v, magnetAlpha)
        magnet(p, mx, 190.0, magnetAlpha)

        if (showFlux > 0.01) {
            // Maps the magnet position to a flux percentage: mx = 40 gives 0 %, mx = 90 gives 50 %
            // and mx = 140 gives 100 %. The value is not clamped, and toInt truncates it.
            val ramp = (mx - 40.0) / 100.0
            for (i in 0 until 5) {
                val dx = 18.0 + i * 14.0
                val path: Path = p.path()
                // Each of the five arcs runs from the N end (mx + 100) to the S end (mx). Its
                // control point rises by dx · 2.2, so the arcs stack outward as dx goes 18, 32, …,
                // 74.
                path.moveTo((mx + 100).toFloat(), (190 - dx.times(0.3)).toFloat())
                path.quadTo((mx + 50).toFloat(), (190 - dx * 2.2).toFloat(), mx.toFloat(), (190.0 - dx * 0.3).toFloat())
                p.stroke(path, StageColors.lime, 1.5, showFlux * 0.7)
            }
            p.chip("\u03a6 in der Spule: ${(ramp * 100).toInt()} %", 200.0, 370.0, 210.0, StageColors.lime, showFlux)
        }
        // The this. qualifier makes the call reach the member function v rather than the local
        // velocity value named v.
        val scene2Alpha = this.v(progress, 2)
        if (scene2Alpha > 0.01) {
            // The ±0.1 dead band makes small velocities read as rest instead of flickering between
            // the two directions.
            val text2 = if (v > 0.1) "hinein: Ausschlag" else if (v < -0.1) "heraus: andere Seite" else "Ruhe: null"
            p.chip(text2, 200.0, 370.0, 200.0, StageColors.amber, scene2Alpha)
        }
        if (lenz > 0.01) {
            // The coil's near pole and the force direction follow Lenz's rule.
            val sign = InductionLessonMagnet.forceDirection(v)
            val near = InductionLessonMagnet.inducedNearPole(v)
            // A null pole skips both the pole letter and the force arrow. The pole letter reuses
            // the magnet's colours: N electron, S proton.
            if (near != null) {
                p.text(near, 194.0, 140.0, 18.0, 800,
                    if (near == "N") StageColors.electron else StageColors.proton,
                    alpha = lenz)
                // The arrow sits above the magnet's centre. A positive sign points it right (angle
                // 0); any other sign points it left (π).
                p.phasor(mx + 50, 112.0, 36.0, if (sign > 0) 0.0 else PI, StageColors.lime,
                    width = 2.5, opacity = lenz)
            }
            val lenzText = if (sign < 0) "Ann\u00e4herung: Absto\u00dfung" else if (sign > 0) "R\u00fcckzug: Anziehung" else "Ruhe: kein Induktionsstrom"
            p.chip(lenzText, 200.0, 370.0, 280.0, StageColors.lime, lenz)
        }
    }

    /** Two coils with different turns and magnet speeds: the law of induction. */
    private fun coilField(p: StagePainter, time: Double, alpha: Double) {
        if (alpha <= 0.003) return
        for (i in 0 until 2) {
            coil(p, 120.0, lawY[i], lawTurns[i], 120.0, alpha)
            // Each magnet loops from x 30 to 120 and then jumps back. Row 1 at time 1 gives 30 +
            // (64 % 90) = 94.
            val traversal = 30.0 + (40.0 * time * lawSpeed[i]) % 90.0
            p.fill(p.rect(traversal, lawY[i] - 10, 40.0, 20.0, 3.0), StageColors.proton, alpha)
            // The bar length follows turns times speed, as in u = −N·ΔΦ/Δt: row 0 is 7·4·0.5 = 14
            // px and row 1 is 7·10·1.6 = 112 px.
            p.fill(p.rect(280.0, lawY[i] - 10, 7.0 * (lawTurns[i] * lawSpeed[i]), 20.0, 4.0), StageColors.amber, alpha)
            p.text(lawLabel[i], 180.0, lawY[i] + 56.0, 12.0, color = StageColors.nightMuted, alpha = alpha)
        }
        p.chip("u = \u2212N \u00b7 \u0394\u03a6 / \u0394t", 200.0, 375.0, 190.0, StageColors.lime, alpha)
    }

    /** A rod sliding on two rails through a field pointing into the page. */
    private fun rod(p: StagePainter, time: Double, alpha: Double) {
        if (alpha <= 0.003) return
        // stillStart returns STILL_DONE when nothing needs drawing and STILL_DIRECT when no stillFinish is due.
        val fieldStill = p.stillStart(rodField, alpha)
        if (fieldStill != StagePainter.STILL_DONE) {
            try {
                // A 5 × 9 grid of × marks at 40 px spacing stands for the field into the page,
                // drawn between the rails at y 110 and 290.
                for (row in 0 until 5) for (column in 0 until 9) {
                    p.text("\u00d7", 40.0 + column * 40, 120.0 + row * 40,
                        14.0, color = lime50, alpha = alpha)
                }
                p.stroke(p.line(30.0, 110.0, 370.0, 110.0), StageColors.copper, 4.0, alpha)
                p.stroke(p.line(30.0, 290.0, 370.0, 290.0), StageColors.copper, 4.0, alpha)
            } finally {
                // When stillStart returns STILL_DIRECT there is no pending still to close. The finally block
                // closes any other handle even if drawing throws.
                if (fieldStill != StagePainter.STILL_DIRECT) p.stillFinish(fieldStill)
            }
        }
        // Only the moving rod, velocity arrow and electrons are drawn outside the still layers,
        // since they change with time. The rod crosses x 80 to 330 every 6.25 s.
        val x = 80.0 + (time * 40.0) % 250.0
        p.stroke(p.line(x, 104.0, x, 296.0), StageColors.nightInk, 7.0, alpha)
        p.stroke(p.line(x + 12, 200.0, x + 40, 200.0), StageColors.amber, 2.5, alpha)
        p.text("v", x + 46, 200.0, 14.0, 700, StageColors.amber, alpha = alpha)
        for (i in 0 until 5) {
            // Five electrons 36 px apart drift along the rod at 30 px/s and wrap within y 120 to
            // 290.
            val y = 120.0 + (i * 36.0 + 30.0 * time) % 170.0
            p.electron(x, y, opacity = alpha)
        }
        val captionStill = p.stillStart(rodCaption, alpha)
        if (captionStill != StagePainter.STILL_DONE) {
            try {
                p.text("B in die Bildebene", 200.0, 316.0, 12.0, color = StageColors.lime, alpha = alpha)
                p.chip("u = B \u00b7 l \u00b7 v", 200.0, 370.0, 150.0, StageColors.amber, alpha)
            } finally {
                if (captionStill != StagePainter.STILL_DIRECT) p.stillFinish(captionStill)
            }
        }
    }

    /** A disc braked by eddy currents between two magnets. */
    private fun disc(p: StagePainter, time: Double, alpha: Double) {
        if (alpha <= 0.003) return
        // The speed decays as 3·e^(−0.6t) and restarts every 6 s. It drops below the 0.3 label
        // threshold after ln 10 / 0.6 ≈ 3.8 s.
        val speed = 3.0 * exp(-0.6 * (time % 6.0))
        // The angle is the time integral of that speed, 3(1 − e^(−0.6t))/0.6, so the marker slows
        // in step with the speed value and settles near 5 rad.
        val angle = (1.0 - exp(-0.6 * (time % 6.0))) / 0.6 * 3.0
        p.fill(p.circle(180.0, 200.0, 110.0), discGrey, alpha)
        p.stroke(p.circle(180.0, 200.0, 110.0), StageColors.nightInk, 2.0, alpha)
        p.stroke(p.line(180.0, 200.0, 180 + cos(angle) * 105, 200 + sin(angle) * 105), StageColors.night, 3.0, alpha)
        p.fill(p.rect(270.0, 150.0, 60.0, 40.0, 4.0), StageColors.proton, alpha)
        p.fill(p.rect(270.0, 210.0, 60.0, 40.0, 4.0), StageColors.electron, alpha)
        for (i in 0 until 2) {
            // The eddy rings keep full opacity while the speed is at least 1 and fade out as the
            // speed falls below it.
            p.stroke(p.ellipse(250.0 - 14 * i, 180.0 - 8 * i, 28.0 + 28 * i, 40.0 + 16 * i), StageColors.amber, 2.0, min(1.0, speed) * alpha)
        }
        p.chip(if (speed > 0.3) "Wirbelstr\u00f6me bremsen" else "steht", 200.0, 370.0, 200.0, StageColors.amber, alpha)
    }

    /** Switching one coil on and off induces a voltage pulse in the other. */
    private fun twoCoils(p: StagePainter, time: Double, alpha: Double) {
        if (alpha <= 0.003) return
        val shell = frame
        for (r in shell) p.fill(p.rect(r[0], r[1], r[2], r[3]), frameGrey, alpha)
        for (i in 0 until 6) p.stroke(p.ellipse(75.0, 150.0 + i * 20, 40.0, 10.0), StageColors.copper, 3.0, alpha)
        for (i in 0 until 6) p.stroke(p.ellipse(285.0, 150.0 + i * 20, 40.0, 10.0), StageColors.copper, 3.0, alpha)
        // The cycle lasts 4 s: coil 1 is on for the first 2 s and off for the last 2 s.
        val on = (time % 4.0) < 2.0
        val rise = (time % 4.0) < 0.3
        val fall = (time % 4.0) >= 2.0 && (time % 4.0) < 2.3
        // The needle kicks only in the 0.3 s after each switching edge. At phase 0.15 it reads
        // 0.5, and at phase 2.15 it reads −0.5. At all other times it rests at 0.
        val needle = when {
            rise -> 1.0 - (time % 4.0) / 0.3
            fall -> -(1.0 - ((time % 4.0) - 2.0) / 0.3)
            else -> 0.0
        }
        p.text(
            if (on) "Spule 1: EIN" else "Spule 1: AUS", 95.0, 330.0, color = if (on) StageColors.lime else StageColors.nightMuted, alpha = alpha,
        )
        meter(p, 350.0, 300.0, needle, alpha)
        p.chip("Fluss\u00e4nderung \u2192 Spannungssto\u00df", 180.0, 385.0, 270.0, StageColors.amber, alpha)
    }

    /**
     * Samples 121 points of height · (1 − e^(−5t/tau)), with t running 0..1 across x0..x1. The
     * curve therefore reaches 63 % at t = tau/5; with tau 0.25 that is 16 px into a 320 px width.
     */
    private fun eCurve(p: StagePainter, x0: Double, x1: Double, y: Double, height: Double, tau: Double, color: Int, alpha: Double) {
        val path = p.path()
        for (i in 0..120) {
            val t = i / 120.0
            val x = x0 + (x1 - x0) * t
            val yy = y - (1.0 - exp(-5.0 * t / tau)) * height
            if (i == 0) path.moveTo(x.toFloat(), yy.toFloat()) else path.lineTo(x.toFloat(), yy.toFloat())
        }
        p.stroke(path, color, 2.5, alpha, dash = null)
    }

    /** The current rising exponentially towards its final value. */
    private fun selfInduction(p: StagePainter, time: Double, alpha: Double) {
        if (alpha <= 0.003) return
        axis(p, 40.0, 360.0, 300.0, alpha)
        // The rise is revealed over 3.5 s, held for 1.5 s, and restarted every 5 s.
        val end = 40.0 + 320.0 * min(1.0, (time % 5.0) / 3.5)
        val rise = StageColors.electron
        val riseStop = end
        val path = p.path()
        for (i in 0..120) {
            val t = i / 120.0
            val x = 40.0 + (riseStop - 40.0) * t
            // Scaling t by the same reveal fraction keeps the visible part on one fixed curve,
            // which reaches 63 % at a fifth of the full width. That fifth is x = 104, where y =
            // 300 − 0.632·180 ≈ 186, and those are the marker coordinates below. The full width
            // corresponds to 5τ.
            val y = 300.0 - (1.0 - exp(-t * min(1.0, (time % 5.0) / 3.5) * 5.0)) * 180.0
            if (i == 0) path.moveTo(x.toFloat(), y.toFloat()) else path.lineTo(x.toFloat(), y.toFloat())
        }
        p.stroke(path, rise, 2.5, alpha, dash = null)
        p.stroke(p.line(40.0, 120.0, 360.0, 120.0), StageColors.nightMuted, 1.0, alpha, dash = dashed55)
        p.stroke(p.line(104.0, 300.0, 104.0, 186.0), StageColors.lime, 1.5, alpha, dash = dashed44)
        p.text("\u03c4: 63 %", 104.0, 172.0, 12.0, color = StageColors.lime, alpha = alpha)
        p.text("Nach 5 \u03c4: Endwert", 110.0, 85.0, 13.0, color = StageColors.nightMuted, alpha = alpha)
        p.mathText("I = U / R", 290.0, 85.0, 17.0, color = StageColors.nightMuted, alpha = alpha)
        p.chip("Der Strom kommt verz\u00f6gert", 200.0, 360.0, 230.0, StageColors.electron, alpha)
    }

    /** More turns and an iron core raise the inductance L. */
    private fun inductance(p: StagePainter, time: Double, alpha: Double) {
        if (alpha <= 0.003) return
        val speed = 0.6
        // Oscillates between 0 and 1 with a period of 2π/0.6 ≈ 10.5 s, and drives the turn count,
        // core length and bar height together.
        val inductive = (1 + sin(speed * time)) / 2.0
        // The turn count ranges from 4 to 12, and toInt truncates, so 12 appears only at the exact
        // peak.
        val turnFrac = inductive * 8 + 4
        coil(p, 100.0, 190.0, turnFrac.toInt(), 160.0, alpha)
        p.fill(p.rect(100.0, 180.0, 160.0 * inductive, 20.0, 3.0), frameGrey, alpha)
        p.text("Eisenkern", 180.0, 140.0, 12.0, color = StageColors.nightMuted, alpha = alpha * inductive)
        // The bar grows with the square of the oscillation, reaching 160 px at its peak. The extra
        // 4 px keeps it visible at zero.
        val voltage = 160.0 * inductive * inductive
        p.fill(p.rect(300.0, 290 - voltage, 40.0, voltage + 4, 4.0), StageColors.lime, alpha)
        p.text("L", 320.0, 310.0, 16.0, 800, StageColors.lime, alpha = alpha)
        p.text("Gegenspannung: 1 V", 200.0, 340.0, 14.0, color = StageColors.lime, alpha = alpha)
        p.mathChip("L = 1 unit(H)", 105.0, 385.0, 170.0, StageColors.lime, alpha = alpha)
        p.mathChip("dI / dt = 1 unit(A) / unit(s)", 295.0, 385.0, 175.0, StageColors.lime, alpha = alpha)
    }

    /** Small-tau and large-tau currents racing to the same end. */
    private fun timeConstant(p: StagePainter, alpha: Double) {
        if (alpha <= 0.003) return
        axis(p, 40.0, 360.0, 300.0, alpha)
        // With tau 0.25 the lime curve reaches 63 % at x = 56; with tau 1.2 the proton curve
        // reaches it at x ≈ 117.
        eCurve(p, 40.0, 360.0, 300.0, 170.0, 0.25, StageColors.lime, alpha)
        eCurve(p, 40.0, 360.0, 300.0, 170.0, 1.2, StageColors.proton, alpha)
        p.text("kleines L, gro\u00dfes R: schnell", 230.0, 108.0, 12.0, color = StageColors.lime, alpha = alpha)
        p.text("gro\u00dfes L, kleines R: tr\u00e4ge", 260.0, 220.0, 12.0, color = StageColors.proton, alpha = alpha)
        p.chip("\u03c4 = L / R", 200.0, 360.0, 140.0, StageColors.amber, alpha)
    }

    /** Opening the switch: the collapsing field makes a periodic spark. */
    private fun switchOff(p: StagePainter, time: Double, alpha: Double) {
        if (alpha <= 0.003) return
        coil(p, 90.0, 200.0, 8, 120.0, alpha)
        // The cycle lasts 3 s: the switch is closed for the first second and then open. The spark
        // glows only from 1.0 to 1.4 s into the cycle.
        val phase = time % 3.0
        val off = phase > 1.0
        p.stroke(p.line(90.0, 242.0, 90.0, 280.0, 250.0, 280.0), StageColors.copper, 2.5, alpha)
        p.stroke(p.line(210.0, 242.0, 210.0, 250.0), StageColors.copper, 2.5, alpha)
        // When closed, the blade reaches the contact dot at (300, 280). When open, it tilts up to
        // (285, 255).
        p.stroke(p.line(250.0, 280.0, if (off) 285.0 else 300.0, if (off) 255.0 else 280.0), StageColors.nightInk, 4.0, alpha)
        p.fill(p.circle(300.0, 280.0, 4.0), StageColors.nightInk, alpha)
        if (off && phase < 1.4) {
            p.glow(296.0, 270.0, 30.0, white, opacity = alpha)
            p.glow(296.0, 270.0, 18.0, StageColors.electron, opacity = alpha)
        }
        p.chip(if (off) "Feld bricht zusammen: Funke" else "Strom flie\u00dft", 200.0, 360.0, 240.0, if (off) StageColors.amber else StageColors.electron, alpha)
        p.text("Schutz: Freilaufdiode", 200.0, 395.0, 12.0, color = StageColors.nightMuted, alpha = alpha)
    }

    /** Devices that work by induction. */
    private fun everywhere(p: StagePainter, alpha: Double) {
        if (alpha <= 0.003) return
        for (i in 0 until 5) {
            // Lays the items out three per row, at columns x 80, 200 and 320 and rows y 140 and
            // 270. Five items leave the second row with two.
            val cx = 80.0 + i % 3 * 120
            val cy = 140.0 + (i / 3) * 130
            p.fill(p.circle(cx, cy, 40.0), StageColors.nightRaised, alpha)
            p.lessonSymbol(itemSymbols[i], cx, cy, 44.0, color = StageColors.lime, alpha = alpha)
            p.text(itemLabels[i], cx, cy + 56, 12.0, color = StageColors.nightInk, alpha = alpha)
        }
    }

    /** The three key formulas side by side. */
    private fun summary(p: StagePainter, alpha: Double) {
        if (alpha <= 0.003) return
        // Repeats the formula chips of the coil-field, rod and time-constant scenes, stacked 45 px
        // apart.
        p.chip("u = \u2212N \u00b7 \u0394\u03a6 / \u0394t", 200.0, 110.0, 190.0, StageColors.lime, alpha)
        p.chip("u = B \u00b7 l \u00b7 v", 200.0, 155.0, 160.0, StageColors.amber, alpha)
        p.chip("\u03c4 = L / R", 200.0, 200.0, 130.0, StageColors.electron, alpha)
    }
}

/** Induktions-Stage im transferierten Stage-Vokabular. */
internal val inductionStage: StageDrawing = InductionStage
