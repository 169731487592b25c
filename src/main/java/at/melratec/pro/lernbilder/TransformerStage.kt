/*
 * Draws an animated teaching picture of a transformer in fifteen scenes onto a StagePainter. draw
 * first stores progress, time and intro in fields that v() and wave read, then calls one helper
 * per scene in a fixed order, so later scenes paint over earlier ones. Each helper takes its scene
 * weight as alpha and returns at once when that weight is 0.003 or less. The core, coils and lamp
 * are shared by several scenes and are drawn between stillStart and stillFinish with the sites
 * bodySite and lampSite. Label strings are built once into arrays and picked by indices that are
 * computed from the scene time.
 */
package at.melratec.pro.lernbilder

import android.graphics.Path
import at.melratec.pro.color
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.round
import kotlin.math.sin

/** Lernbild zum Transformator in 15 Szenen. */
object TransformerStage : StageDrawing {

    private val core = color(0x8A9BB5)
    private val copper = StageColors.copper
    private val white = color(0xFFFFFF)

    // Eisenkern aus vier Rechtecken, je [x, y, w, h]: oberes und unteres Joch, linker und rechter Schenkel.
    private val legs = doubleArrayOf(110.0, 110.0, 180.0, 40.0,
        110.0, 260.0, 180.0, 40.0,
        110.0, 110.0, 40.0, 190.0, 250.0, 110.0, 40.0, 190.0)
    /**
     * Closed field path around the core centre line as five corner points. Its four sides are 140
     * + 150 + 140 + 150 = 580 long, which is the total that field() scales each dot position by.
     */
    private val loop = doubleArrayOf(130.0, 130.0, 270.0, 130.0, 270.0, 280.0, 130.0, 280.0, 130.0, 130.0)

    /**
     * These three fields are written only by draw and read by v(), wave and the helpers. That is
     * why draw is synchronized on this shared object.
     */
    private var sceneProgress = 0.0
    private var sceneTime = 0.0
    private var intro = 1.0
    /**
     * Weight of scene i at the current progress. The helpers use it as alpha and as the switch
     * that decides whether they draw at all.
     */
    private fun v(i: Int) = StagePainter.scene(sceneProgress, i)
    /**
     * Has a period of 2 time units, so abs(wave) pulses once per time unit. The field dots and the
     * lamp glow share this pulse.
     */
    private val wave get() = sin(sceneTime * PI)

    override val needsFormulas = true

    /**
     * These are used only as identity keys for stillStart, so the lamp and the body each keep
     * their own still state.
     */
    private val bodySite = Any()
    private val lampSite = Any()

    /**
     * The outer mast positions match the 60 and 340 endpoints of the line curve in lane().
     */
    private val MAST_X = doubleArrayOf(60.0, 340.0)
    private val RIB_X = doubleArrayOf(80.0, 312.0)

    @Synchronized
    override fun draw(p: StagePainter, stage: LessonStage, progress: Double, time: Double, intro: Double) {
        sceneProgress = progress
        sceneTime = time
        this.intro = intro
        // Sets how much of the transformer body shows. It is the strongest weight among the scenes
        // that draw over the body, so the body stays visible while any of them is active.
        val shown = maxOf(v(0), v(2), v(3), v(4), v(5), v(6), v(8), v(9))
        // With scene 5 inactive, turns2 is 5. Otherwise (sin+1)·2.5+0.5 lies in 0.5…5.5, toInt
        // gives 0…5, minus 2 gives -2…3, so turns2 is between 3 and 8. For example, sin = 0 gives
        // 3.0 → 3 → 1 → 6.
        val turns2 = maxOf(2.0, minOf(10.0, 5.0 + if (v(5) > 0.01) (((sin(sceneTime * 0.6) + 1.0) * 2.5 + 0.5).toInt() - 2.0) else 0.0))
        // The same turns2 is passed to transformer and ratio, so the drawn coil and the printed N₂
        // and U₂ always agree.
        transformer(p, shown * StageMath.ease(intro), turns2)
        highVoltage(p, v(1))
        labelsBuild(p, v(2))
        field(p, maxOf(v(3), v(4), v(5), v(6)))
        induction(p, v(4))
        ratio(p, v(5), turns2)
        currents(p, v(6))
        laminations(p, v(7))
        copperLoss(p, v(8))
        shortCircuit(p, v(9))
        parallel(p, v(10))
        clock(p, v(11))
        cooling(p, v(12))
        buchholz(p, v(13))
        summary(p, v(14))
    }

    private fun transformer(p: StagePainter, a: Double, turns2: Double) {
        if (a <= 0.003) return
        // heat follows the same 0.5 + 0.5·sin(time·0.8) load as copperLoss, so the red tint on the
        // coils rises and falls with the printed copper loss.
        val hot = v(8)
        val heat = hot * (0.5 + 0.5 * sin(sceneTime * 0.8))
        // STILL_DONE: nichts zeichnen, STILL_DIRECT: zeichnen ohne stillFinish
        val wake = p.stillStart(bodySite, if (heat == 0.0) 2 * turns2 + a else Double.NaN)
        if (wake != StagePainter.STILL_DONE) {
            try {
            for (i in 0 until 4) {
                val r = i * 4
                // r = i·4 walks through legs four values at a time: x, y, w, h.
                p.fill(p.rect(legs[r], legs[r + 1], legs[r + 2], legs[r + 3]), StageColors.alpha(core, 0.85), a)
            }
            for (i in 0 until 9) {
                val y = 114.0 + i * 21.0
                p.stroke(p.line(112.0, y, 148.0, y), StageColors.alpha(white, 0.12), 1.0, a)
            }
            // The primary always has 10 turns on the left leg. The secondary on the right leg gets
            // turns2 turns.
            coil(p, 130.0, 10, copper, heat, a)
            coil(p, 270.0, turns2.toInt(), copper, heat, a)

            p.stroke(p.line(98.0, 160.0, 60.0, 160.0, 60.0, 250.0, 98.0, 250.0), copper, 3.0, a)
            p.fill(p.circle(60.0, 205.0, 16.0), StageColors.night, a)
            p.stroke(p.circle(60.0, 205.0, 16.0), StageColors.nightInk, 2.5, a)
            p.sine(50.0, 70.0, 205.0, 6.0, 1.0, 0.0, StageColors.nightInk, 2.0, a)
            // The secondary leads run to the lamp at x = 340.
            p.stroke(p.line(302.0, 160.0, 340.0, 160.0, 340.0, 250.0, 302.0, 250.0), copper, 3.0, a)
            } finally {
                // This runs even if drawing throws, so every stillStart that returned a real
                // handle is closed. A STILL_DIRECT has nothing to close.
                if (wake != StagePainter.STILL_DIRECT) p.stillFinish(wake)
            }
        }
        val skipLamp = v(9) > 0.5
        // The lamp glows in the scenes where current flows. From halfway into the short-circuit
        // scene its weight is forced to zero, so it goes dark.
        val lamp = maxOf(v(4), v(5), v(6), v(14), v(0)) * (if (skipLamp) 0.0 else 1.0)
        // The glow is drawn before the lamp's stillStart, so it keeps pulsing even when the lamp
        // body itself is skipped.
        p.glow(340.0, 205.0, 46.0, StageColors.amber, lamp * a * abs(wave))
        val wakeLamp = p.stillStart(lampSite, a)
        if (wakeLamp == StagePainter.STILL_DONE) return
        try {
            p.fill(p.circle(340.0, 205.0, 14.0), StageColors.night, a)
            p.stroke(p.circle(340.0, 205.0, 14.0), StageColors.nightInk, 2.5, a)
            p.stroke(p.line(330.0, 195.0, 350.0, 215.0), StageColors.nightInk, 2.5, a)
            p.stroke(p.line(350.0, 195.0, 330.0, 215.0), StageColors.nightInk, 2.5, a)
        } finally {
            if (wakeLamp != StagePainter.STILL_DIRECT) p.stillFinish(wakeLamp)
        }
    }

    private fun coil(p: StagePainter, x: Double, turns: Int, color: Int, heat: Double, a: Double) {
        for (i in 0 until turns) {
            // This spaces the turns evenly over y 158…252, each centred in its slot. For 10 turns,
            // the first lies at 158 + 94·0.5/10 = 162.7.
            val y = 158.0 + 94.0 * (i + 0.5) / turns
            val arc = p.ellipse(x - 30.0, y - 5.0, 60.0, 10.0)
            p.stroke(arc, color, 3.2, a)
            // A red overlay on the same ellipse, scaled by heat. With heat = 0 only the copper
            // colour shows.
            p.stroke(arc, StageColors.proton, 3.2, a * heat * 0.8)
        }
    }

    private fun highVoltage(p: StagePainter, a: Double) {
        if (a <= 0.003) return
        lane(p, a, 120.0, "230 V: großer Strom", 1.0, heatPipe = true)
        // cur 0.08 against 1.0 makes the high-voltage lane show fewer and slower electrons.
        lane(p, a, 260.0, "380 000 V: winziger Strom", 0.08, heatPipe = false)
        p.chip("PV = I² · R", 200.0, 385.0, 150.0, StageColors.amber, a)
    }

    private fun lane(p: StagePainter, a: Double, y: Double, label: String, cur: Double, heatPipe: Boolean) {
        for (x in MAST_X) {
            p.stroke(p.line(x - 18.0, y + 90.0, x, y, x + 18.0, y + 90.0), core, 3.0, a)
            p.stroke(p.line(x - 24.0, y + 14.0, x + 24.0, y + 14.0), core, 3.0, a)
        }
        val line = p.path()
        line.moveTo(60f, (y + 14.0).toFloat())
        // The control point sits at the x midpoint, so the curve's x runs linearly as 60 + 280t
        // and its y as y + 14 + 60t(1−t). The electrons below use exactly these formulas, so they
        // sit on the wire.
        line.quadTo(200f, (y + 44.0).toFloat(), 340f, (y + 14.0).toFloat())
        p.stroke(line, copper, 3.0, a)
        if (heatPipe) p.stroke(line, StageColors.proton, 7.0, a * (0.55 + 0.25 * sin(sceneTime * 4.0)))
        // cur = 1 gives 12 electrons; cur = 0.08 gives 2.8, which becomes 2.
        val n = (2 + 10 * cur).toInt()
        for (i in 0 until n) {
            // Electrons are spaced by the unrounded count and drift at 0.15·cur per time unit,
            // wrapping at 1.
            val t = ((i / (2 + 10 * cur) + sceneTime * 0.15 * cur) % 1.0)
            p.electron(60.0 + 280.0 * t, y + 14.0 + 60.0 * t * (1 - t), a)
        }
        p.text(label, 200.0, y - 8.0, color = if (heatPipe) StageColors.proton else StageColors.lime, alpha = a)
    }

    private fun labelsBuild(p: StagePainter, a: Double) {
        if (a <= 0.003) return
        p.text("Eisenkern", 200.0, 92.0, alpha = a)
        p.text("Primär · N₁", 130.0, 330.0, color = copper, alpha = a)
        p.text("Sekundär · N₂", 270.0, 330.0, color = copper, alpha = a)
        p.text("nur über das Magnetfeld verbunden", 200.0, 372.0, size = 12.0, color = StageColors.nightMuted, alpha = a)
    }

    private fun field(p: StagePainter, a: Double) {
        if (a <= 0.003) return
        // The phase swings between ±0.25/π ≈ ±0.08 instead of growing. The dots therefore sway
        // back and forth around the loop, moving fastest when wave is strongest.
        val phase = -cos(sceneTime * PI) / PI * 0.25
        for (i in 0 until 16) {
            // The double modulo keeps negative phases inside 0…1 before scaling to the 580 path
            // length. For example, i = 0 with phase −0.0796 gives 0.9204·580 ≈ 533.8.
            var t = (((i / 16.0 + phase) % 1.0) + 1.0) % 1.0 * 580.0
            var x = loop[0]
            var y = loop[1]
            // This walks the sides and subtracts each length until t falls inside one. 533.8 − 430
            // = 103.8 lands on the left side, giving the point (130, 176.2).
            for (s in 0 until loop.size / 2 - 1) {
                val ax = loop[s * 2]
                val ay = loop[s * 2 + 1]
                val bx = loop[s * 2 + 2]
                val by = loop[s * 2 + 3]
                val seg = hypot(bx - ax, by - ay)
                if (t <= seg) {
                    x = ax + (bx - ax) * t / seg
                    y = ay + (by - ay) * t / seg
                    break
                }
                t -= seg
            }
            p.glow(x, y, 9.0, StageColors.lime, a * (0.4 + 0.6 * abs(wave)))
        }
        // The texts are scaled by v(3) as well, so they appear only in the field scene, while the
        // dots also show in scenes 4 to 6.
        p.text("Magnetischer Fluss Φ", 200.0, 92.0, color = StageColors.lime, alpha = a * v(3))
        p.sine(110.0, 290.0, 355.0, 14.0, 2.0, -sceneTime * PI, StageColors.lime, opacity = a * v(3))
        p.text("Zeitlupe: 50 Wechsel pro Sekunde", 200.0, 392.0, size = 12.0, color = StageColors.nightMuted, alpha = a * v(3))
    }

    private fun induction(p: StagePainter, a: Double) {
        if (a <= 0.003) return
        p.chip("~  Wechselstrom: Lampe an", 200.0, 342.0, 230.0, StageColors.lime, a)
        p.chip("=  Gleichstrom: nichts", 200.0, 382.0, 230.0, StageColors.proton, a)
    }

    private fun ratio(p: StagePainter, a: Double, turns2: Double) {
        if (a <= 0.003) return
        // turns2 lies between 3 and 8, so idx stays inside the 11-entry label arrays. idx 6 shows
        // N₂ = 6 and U₂ = 230·6/10 = 138 V.
        val idx = turns2.toInt()
        p.mathText("N_{1} = 10", 110.0, 319.0, 17.0, color = copper, alpha = a)
        p.mathText("U_{1} = 230 unit(V)", 110.0, 345.0, 17.0, color = copper, alpha = a)
        p.mathText(turnLabels[idx], 290.0, 319.0, 17.0, color = StageColors.lime, alpha = a)
        p.mathText(voltageLabels[idx], 290.0, 345.0, 17.0, color = StageColors.lime, alpha = a)
        p.chip("U₁ / U₂ = N₁ / N₂", 200.0, 390.0, 220.0, StageColors.amber, a)
    }

    private fun currents(p: StagePainter, a: Double) {
        if (a <= 0.003) return
        for (i in 0 until 6) {
            // Six slow electrons on the primary against twelve at double speed on the secondary
            // show the larger secondary current.
            val t = ((i / 6.0 + sceneTime * 0.2) % 1.0)
            p.electron(60.0, 160.0 + (250 - 160) * t, a)
        }
        for (i in 0 until 12) {
            val t = ((i / 12.0 + sceneTime * 0.4) % 1.0)
            p.electron(340.0, 160.0 + (250 - 160) * t, a)
        }
        p.stroke(p.line(340.0, 160.0, 340.0, 190.0), copper, 7.0, a)
        p.chip("I₁ 1 A", 100.0, 345.0, 110.0, copper, a)
        p.chip("I₂ 2 A", 300.0, 345.0, 110.0, StageColors.electron, a)
        p.text("dickere Drähte auf der Niederspannungsseite", 200.0, 385.0, size = 12.0, color = StageColors.nightMuted, alpha = a)
    }

    private fun laminations(p: StagePainter, a: Double) {
        if (a <= 0.003) return
        p.fill(p.rect(50.0, 130.0, 130.0, 170.0, 4.0), StageColors.alpha(core, 0.8), a)
        p.glow(115.0, 215.0, 80.0, StageColors.proton, a * (0.6 + 0.2 * sin(sceneTime * 3.0)))
        p.stroke(p.ellipse(70.0, 160.0, 90.0, 110.0), StageColors.amber, 2.5, a, floatArrayOf(8f, 6f))
        for (i in 0 until 10) {
            val x = 220.0 + 13.0 * i
            p.fill(p.rect(x, 130.0, 10.0, 170.0), StageColors.alpha(core, 0.85), a)
            p.stroke(p.ellipse(x + 2.0, 200.0 + sin(sceneTime * 3.0 + i) * 4.0, 6.0, 30.0), StageColors.amber, 1.2, a)
        }
        p.text("massiv: heiß", 115.0, 320.0, color = StageColors.proton, alpha = a)
        p.text("Bleche: kühl", 285.0, 320.0, color = StageColors.lime, alpha = a)
        p.chip("ca. 0,3 mm pro Blech", 200.0, 370.0, 190.0, StageColors.nightInk, a)
    }

    private fun copperLoss(p: StagePainter, a: Double) {
        if (a <= 0.003) return
        val load = 0.5 + 0.5 * sin(sceneTime * 0.8)
        // load lies in 0…1, so the rounded percentages index the 101-entry arrays. Load 50 % gives
        // copper index 25, since the loss grows with the square of the load.
        p.chip(loadLabels[StageMath.rounded(load * 100).toInt()], 110.0, 345.0, 130.0, StageColors.electron, a)
        p.chip(copperLabels[StageMath.rounded(load * load * 100).toInt()], 290.0, 345.0, 130.0, StageColors.proton, a)
        p.text("PCu = I² · R", 200.0, 385.0, size = 12.0, color = StageColors.nightMuted, alpha = a)
    }

    private fun shortCircuit(p: StagePainter, a: Double) {
        if (a <= 0.003) return
        p.stroke(p.line(318.0, 160.0, 318.0, 250.0), StageColors.proton, 6.0, a)
        p.text("überbrückt", 318.0, 275.0, color = StageColors.proton, alpha = a)
        // t ramps from 0 to 1 over the first 3 of every 5 time units and then holds at 1 for 2
        // units.
        val t = minOf(1.0, (sceneTime % 5.0) / 3.0)
        // round(4t) picks one of the five riseLabels. At time 1.5, t = 0.5 gives index 2, that is
        // 2 % of U_N. At t = 1 it shows 4 %, matching u_k, and the right chip switches to I = I_N.
        p.mathChip(riseLabels[round(4 * t).toInt()], 110.0, 340.0, 180.0, copper, a)
        if (t >= 1) {
            p.mathChip("I = I_{N}", 295.0, 340.0, 130.0, StageColors.electron, a)
        } else p.chip("I steigt", 295.0, 340.0, 130.0, StageColors.electron, a)
        p.mathText("u_{k} = 4 unit(%)", 105.0, 390.0, 17.0, color = StageColors.amber, alpha = a)
        p.text("→", 200.0, 390.0, size = 20.0, color = StageColors.amber, alpha = a)
        p.mathText("I_{k} = 25 · I_{N}", 295.0, 390.0, 17.0, color = StageColors.amber, alpha = a)
    }

    private fun parallel(p: StagePainter, a: Double) {
        if (a <= 0.003) return
        unit(p, a, 120.0, 0.6, "uk 4 %", "60 % der Last")
        unit(p, a, 280.0, 0.4, "uk 6 %", "40 % der Last")
        p.stroke(p.line(120.0, 290.0, 280.0, 290.0), copper, 4.0, a)
        p.chip("kleinere uk trägt mehr", 200.0, 385.0, 200.0, StageColors.amber, a)
    }

    private fun unit(p: StagePainter, a: Double, x: Double, share: Double, label: String, shareLabel: String) {
        p.fill(p.rect(x - 45.0, 120.0, 90.0, 110.0, 8.0), StageColors.alpha(core, 0.85), a)
        p.stroke(p.rect(x - 30.0, 140.0, 60.0, 70.0), copper, 3.0, a)
        p.text(label, x, 248.0, color = StageColors.nightInk, alpha = a)
        p.stroke(p.line(x, 230.0, x, 290.0), copper, 3.0, a)
        // Bars stand on y = 340 with height 90·share. A share of 0.6 gives a bar from 286 to 340,
        // red because the share is above 0.5.
        p.fill(p.rect(x - 40.0, 340.0 - 90.0 * share, 80.0, 90.0 * share, 4.0),
            StageColors.alpha(if (share > 0.5) StageColors.proton else StageColors.lime, 0.7), a)
        p.text(shareLabel, x, 352.0, size = 12.0, color = StageColors.nightInk, alpha = a)
    }

    private fun clock(p: StagePainter, a: Double) {
        if (a <= 0.003) return
        p.stroke(p.circle(200.0, 210.0, 110.0), StageColors.nightInk, 3.0, a)
        for (i in 0 until 12) {
            // Angles start at −π/2, the top of a downward-growing canvas, so "12" sits on top and
            // the numbers run clockwise.
            val angle = i / 12.0 * 2.0 * PI - PI / 2
            p.text(clockLabels[i], 200.0 + cos(angle) * 92.0,
                210.0 + sin(angle) * 92.0, size = 14.0, color = StageColors.nightMuted, alpha = a)
        }
        p.stroke(p.line(200.0, 210.0, 200.0 + cos(-PI / 2) * 80.0, 210.0 + sin(-PI / 2) * 80.0), copper, 5.0, a)
        // π/3 from the positive x axis is 150° clockwise from the 12 o'clock hand, which is the 5
        // of the Dyn5 vector group.
        p.stroke(p.line(200.0, 210.0, 200.0 + cos(PI / 3) * 70.0, 210.0 + sin(PI / 3) * 70.0), StageColors.lime, 5.0, a)
        p.text("OS", 200.0, 86.0, color = copper, alpha = a)
        p.text("US · 150°", 300.0, 312.0, color = StageColors.lime, alpha = a)
        p.chip("D  y  n  5", 200.0, 375.0, 150.0, StageColors.amber, a)
    }

    private fun cooling(p: StagePainter, a: Double) {
        if (a <= 0.003) return
        p.fill(p.rect(100.0, 110.0, 200.0, 220.0, 10.0), StageColors.nightRaised, a)
        p.stroke(p.rect(100.0, 110.0, 200.0, 220.0, 10.0), StageColors.nightInk, 3.0, a)
        for (x in RIB_X) {
            for (i in 0 until 5) {
                p.fill(p.rect(x, 140.0 + 34.0 * i, 8.0, 26.0, 2.0), core, a)
            }
        }
        p.fill(p.rect(150.0, 160.0, 100.0, 120.0, 4.0), StageColors.alpha(core, 0.7), a)
        for (i in 0 until 14) {
            // Fourteen dots orbit an 85 by 95 ellipse, one turn every 1/0.12 ≈ 8.3 time units.
            // They are coloured warm on the right half and cool on the left.
            val t = ((i / 14.0 + sceneTime * 0.12) % 1.0)
            val angle = t * 2.0 * PI
            val x = 200.0 + 85.0 * cos(angle)
            val y = 220.0 + 95.0 * sin(angle)
            p.glow(x, y, 7.0, if (x > 200) StageColors.proton else StageColors.electron, a)
        }
        for (i in 0 until 4) {
            // The letter and its note share one x per column, 70 apart, so coolingLetters and
            // coolingNotes must keep the same order and length of 4.
            p.text(coolingLetters[i], 95.0 + 70.0 * i, 362.0, size = 20.0,
                weight = 800, color = StageColors.amber, alpha = a)
            p.text(coolingNotes[i], 95.0 + 70.0 * i, 386.0, size = 11.0, color = StageColors.nightMuted, alpha = a)
        }
    }

    private fun buchholz(p: StagePainter, a: Double) {
        if (a <= 0.003) return
        p.fill(p.rect(60.0, 170.0, 200.0, 170.0, 10.0), StageColors.nightRaised, a)
        p.stroke(p.rect(60.0, 170.0, 200.0, 170.0, 10.0), StageColors.nightInk, 3.0, a)
        p.fill(p.rect(270.0, 90.0, 90.0, 50.0, 20.0), StageColors.nightRaised, a)
        p.stroke(p.rect(270.0, 90.0, 90.0, 50.0, 20.0), StageColors.nightInk, 3.0, a)
        p.stroke(p.line(200.0, 170.0, 200.0, 140.0, 300.0, 140.0), StageColors.nightInk, 6.0, a)
        p.fill(p.rect(226.0, 128.0, 34.0, 24.0, 4.0), StageColors.alpha(StageColors.amber, 0.8), a)
        p.text("Buchholz", 243.0, 116.0, size = 12.0, color = StageColors.amber, alpha = a)
        val pulse = 0.5 + 0.5 * sin(sceneTime * 6.0)
        p.glow(150.0, 290.0, 30.0, StageColors.proton, a * pulse)
        for (i in 0 until 6) {
            // Bubbles rise from the fault glow at (150, 290) toward the relay. The minOf and maxOf
            // calls stop them at x 243 and y 140, while each bubble grows from 4 to 7 and fades to
            // half.
            val t = ((i / 6.0 + sceneTime * 0.25) % 1.0)
            p.stroke(p.circle(minOf(150.0 + 93.0 * t + sin(sceneTime * 3.0 + i) * 4.0, 243.0),
                maxOf(290.0 - 150.0 * t, 140.0), 4.0 + 3.0 * t), white, 1.5, a * (1.0 - 0.5 * t))
        }
        p.text("Gasblasen bei innerem Fehler", 160.0, 360.0, color = StageColors.nightInk, alpha = a)
        p.text("Warnung · bei starker Strömung: Abschalten", 200.0, 385.0,
            size = 12.0, color = StageColors.nightMuted, alpha = a)
    }

    private fun summary(p: StagePainter, a: Double) {
        if (a <= 0.003) return
        p.chip("U₁ / U₂ = N₁ / N₂", 200.0, 110.0, 200.0, StageColors.lime, a)
        p.chip("PV = P₀ + b² · Pk", 200.0, 155.0, 200.0, StageColors.proton, a)
        p.chip("Ik = IN · 100 % / uk", 200.0, 200.0, 210.0, StageColors.amber, a)
    }

    /**
     * The labels are built once so that the per-frame drawing only indexes them. Array sizes
     * follow the index ranges: turns 0…10, percentages 0…100, and rise steps 0…4.
     */
    internal val turnLabels = Array(11) { "N_{2} = $it" }
    internal val voltageLabels = Array(11) { "U_{2} = ${StageMath.rounded(230.0 * it / 10.0).toInt()} unit(V)" }
    internal val loadLabels = Array(101) { "Last $it %" }
    internal val copperLabels = Array(101) { "PCu $it %" }
    internal val riseLabels = Array(5) { "U_{1} = $it unit(%) · U_{N}" }
    private val clockLabels = arrayOf("12", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11")
    private val coolingLetters = arrayOf("O", "N", "A", "N")
    private val coolingNotes = arrayOf("Öl innen", "natürlich", "Luft außen", "natürlich")
}
