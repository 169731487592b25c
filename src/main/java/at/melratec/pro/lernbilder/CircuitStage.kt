/*
 * Animates a lesson picture of a simple DC loop: a battery, a switch, a resistor and a lamp joined
 * by a wire path, with electrons moving along it. draw stores progress, time and intro in fields,
 * and the derived getters (closed, voltage, resistance, current, brightness, zoomOut) read those
 * fields, so draw must set them before any helper runs. The circuit, electrons, arrows and lens
 * are drawn inside one zoomed canvas state. The labels are drawn after that state is restored, so
 * they stay at full size. draw is synchronized because these fields and the pt buffer are shared
 * between calls.
 */
package at.melratec.pro.lernbilder

import at.melratec.pro.color
import at.melratec.pro.lernbilder.StageColors.amber
import at.melratec.pro.lernbilder.StageColors.copper
import at.melratec.pro.lernbilder.StageColors.electron
import at.melratec.pro.lernbilder.StageColors.lime
import at.melratec.pro.lernbilder.StageColors.night
import at.melratec.pro.lernbilder.StageColors.nightInk
import at.melratec.pro.lernbilder.StageColors.nightRaised
import at.melratec.pro.lernbilder.StageColors.proton
import at.melratec.pro.lernbilder.StageMath.bump
import at.melratec.pro.lernbilder.StageMath.ease
import at.melratec.pro.lernbilder.StageMath.mix
import at.melratec.pro.lernbilder.StageMath.ramp
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

internal object CircuitStage : StageDrawing {
    private var stageProgress = 0.0
    private var stageTime = 0.0
    private var intro = 1.0

    /**
     * Six x,y corner points form an open wire path from the battery's upper terminal, past the
     * switch, lamp and resistor, to its lower terminal; the gap between (70,240) and (70,170) is
     * where the battery symbol sits.
     */
    private val loop = doubleArrayOf(
        70.0, 170.0, 70.0, 90.0, 330.0, 90.0, 330.0, 320.0, 70.0, 320.0, 70.0, 240.0
    )
    /**
     * Sums the five segment lengths: 80 + 260 + 230 + 260 + 80 = 910.
     */
    private val loopLength = (0 until 5).fold(0.0) { sum, i ->
        sum + hypot(loop[i * 2 + 2] - loop[i * 2], loop[i * 2 + 3] - loop[i * 2 + 1])
    }
    /**
     * point writes into this scratch buffer and the caller reads it right after, so calls must not
     * interleave.
     */
    private val pt = DoubleArray(2)
    private fun point(fraction: Double, out: DoubleArray) {
        // Wraps any fraction into 0..1 first, so negative or ever-growing phases loop round the
        // path. Example: 0.5 gives d = 455, which passes the 80 and 260 segments and lands halfway
        // along the 230 segment, at (330, 205), the lamp centre.
        var d = (fraction - kotlin.math.floor(fraction)) * loopLength
        for (i in 0 until 5) {
            val x1 = loop[i * 2]; val y1 = loop[i * 2 + 1]
            val x2 = loop[i * 2 + 2]; val y2 = loop[i * 2 + 3]
            val length = hypot(x2 - x1, y2 - y1)
            if (d <= length) {
                val t = d / length
                out[0] = x1 + (x2 - x1) * t; out[1] = y1 + (y2 - y1) * t
                return
            }
            d -= length
        }
        // Used when rounding leaves d slightly beyond the summed lengths; it falls back to the
        // path end.
        out[0] = loop[10]; out[1] = loop[11]
    }

    private val freeCore = color(0xE6F8FF)

    private val closed get() = ease(ramp(stageProgress, 1.55, 2.0))
    private val ohmMix get() = bump(stageProgress, 2.5, 2.9, 3.4, 3.7)
    /**
     * While ohmMix is zero the values rest at 9 V and 30 Ω, giving 0.3 A once the switch is
     * closed; ohmMix lets them swing by up to ±3 V and ±12 Ω.
     */
    private val voltage get() = 9.0 + 3 * sin(stageTime * 0.7) * ohmMix
    private val resistance get() = 30.0 + 12 * sin(stageTime * 0.45 + 1) * ohmMix
    private val current get() = voltage / resistance * closed
    /**
     * The divisor is the resting power 9 × 0.3, so the lamp sits near brightness 1 at rest and is
     * capped at 1.6 when the swings raise the power.
     */
    private val brightness get() = min(1.6, voltage * current / 2.6999999999999997)
    private val zoomOut get() = ease(ramp(stageProgress, 4.5, 4.95))

    @Synchronized
    override fun draw(
        p: StagePainter,
        stage: LessonStage,
        progress: Double,
        time: Double,
        intro: Double,
    ) {
        stageProgress = progress
        stageTime = time
        this.intro = intro
        // The flow clock is kept in the painter's memory under "flow", so the same clock and its
        // phase carry on from frame to frame.
        val flow = p.memory.getOrPut("flow") { FlowClock() } as FlowClock
        // Scale goes from 1 down to 0.55 as zoomOut rises; the translate pair around it keeps
        // (200, 90) fixed.
        val scale = mix(1.0, 0.55, zoomOut)

        val canvas = p.canvas
        val save = canvas.save()
        canvas.translate(200f, 90f)
        canvas.scale(scale.toFloat(), scale.toFloat())
        canvas.translate(-200f, -90f)
        try {
            circuit(p)
            electrons(p, flow)
            arrows(p)
            lens(p)
        } finally {
            // Restoring in finally keeps the zoom from reaching the labels, even when a helper
            // throws.
            canvas.restoreToCount(save)
        }
        labels(p)
    }

    private fun circuit(p: StagePainter) {
        val draw = ease(intro)
        p.stroke(p.trimmed(p.polyline(loop), 0.0, draw), copper, 5.0)
        p.glow(70.0, 205.0, 54.0, copper, ohmMix * ((voltage - 6) * 0.4 / 6 * ohmMix + 0.6 + (1 - ohmMix) * 0.4), 0.45)
        p.stroke(p.line(70.0, 170.0, 70.0, 196.0), copper, 5.0, draw)
        p.stroke(p.line(70.0, 214.0, 70.0, 240.0), copper, 5.0, draw)
        p.stroke(p.line(58.0, 196.0, 82.0, 196.0), nightInk, 7.0, draw)
        p.stroke(p.line(48.0, 214.0, 92.0, 214.0), nightInk, 3.0, draw)
        p.text("−", 104.0, 194.0, 20.0, 700, electron, alpha = draw)
        p.text("+", 104.0, 218.0, 18.0, 700, proton, alpha = draw)
        p.stroke(p.line(152.0, 90.0, 198.0, 90.0), night, 9.0)
        // While open, the lever is turned 0.55 rad upward (negative y); once closed it lies flat,
        // and its tip at x 198 meets the contact at 200.
        val angle = -0.55 * (1 - closed)
        p.stroke(p.line(150.0, 90.0, 150 + 48 * cos(angle), 90 + 48 * sin(angle)), nightInk, 4.0, draw)
        p.fill(p.circle(150.0, 90.0, 5.0), nightInk, draw)
        p.stroke(p.circle(200.0, 90.0, 5.0), nightInk, 3.0, draw)
        // Joule heat I²R scaled to at most 1: at rest 0.09 × 30 / 6 = 0.45, then weighted from 0.4
        // to 1.0 by ohmMix.
        val heat = min(1.0, current * current * resistance / 6) * (0.4 + ohmMix * 0.6)
        // The resistor, like the lamp below, is painted dark first and then overlaid with a tinted
        // fill whose strength follows heat, or bulb for the lamp.
        p.fill(p.rect(168.0, 306.0, 64.0, 28.0, 3.0), night)
        p.fill(p.rect(168.0, 306.0, 64.0, 28.0, 3.0), StageColors.alpha(proton, 0.55), heat)
        p.stroke(p.rect(168.0, 306.0, 64.0, 28.0, 3.0), nightInk, 3.0, draw)
        val bulb = min(1.0, closed * brightness)
        p.glow(330.0, 205.0, 80.0, amber, bulb * (0.85 + 0.15 * sin(stageTime * 6)))
        p.fill(p.circle(330.0, 205.0, 20.0), night)
        p.fill(p.circle(330.0, 205.0, 20.0), StageColors.alpha(amber, 0.5), bulb)
        p.stroke(p.circle(330.0, 205.0, 20.0), nightInk, 3.0, draw)
        p.stroke(p.line(316.0, 191.0, 344.0, 219.0), nightInk, 3.0, draw)
        p.stroke(p.line(344.0, 191.0, 316.0, 219.0), nightInk, 3.0, draw)
    }

    private fun electrons(p: StagePainter, flow: FlowClock) {
        val alpha = ramp(stageProgress, 0.55, 0.95)
        if (alpha <= 0.0) return
        val shock = bump(stageProgress, 3.5, 3.9, 4.3, 4.6)
        // At rest 0.3 A gives speed 0.12; during the shock window, the same window as the lens,
        // electrons slow to as little as 15 % of that.
        val speed = current * 0.12 / 0.3 * (1 - shock * 0.85)
        val phase = flow.advance(stageTime, speed)
        // 34 electrons are spaced 1/34 of the path apart and all shifted by the same phase.
        for (i in 0 until 34) {
            point(i / 34.0 + phase, pt)
            // Bei offenem Schalter zittern die Elektronen nur ungeordnet um ihren Platz.
            val wander = 2.2 * (1 - closed)
            val x = pt[0] + sin(stageTime * 9 + i * 1.7) * wander
            val y = pt[1] + cos(stageTime * 8 + i * 2.3) * wander
            p.glow(x, y, 7.0, electron, alpha * 0.8, 0.9)
            p.fill(p.circle(x, y, 2.8), freeCore, alpha)
        }
    }

    private fun arrows(p: StagePainter) {
        // The upper arrow points right for electron flow and the lower one points left for
        // conventional current; nothing is drawn while alpha is zero or below.
        val alpha = bump(stageProgress, 1.85, 2.2, 2.45, 2.7)
        if (alpha <= 0.0) return
        p.stroke(p.line(214.0, 62.0, 296.0, 62.0), electron, 2.5, alpha)
        p.stroke(p.line(288.0, 56.0, 297.0, 62.0, 288.0, 68.0), electron, 2.5, alpha)
        p.text("Elektronen: − nach +", 255.0, 44.0, 12.0, color = electron, alpha = alpha)
        p.stroke(p.line(241.0, 120.0, 159.0, 120.0), amber, 2.5, alpha)
        p.stroke(p.line(167.0, 114.0, 158.0, 120.0, 167.0, 126.0), amber, 2.5, alpha)
        p.text("technische Stromrichtung: + nach −", 200.0, 140.0, 12.0, color = amber, alpha = alpha)
    }

    private fun lens(p: StagePainter) {
        val alpha = bump(stageProgress, 3.5, 3.9, 4.3, 4.6)
        if (alpha <= 0.0) return
        for (i in 0 until 6) {
            // A trail of six glows runs round the path at 1.25 loops per unit of stageTime, each
            // 0.012 behind the previous one and smaller and fainter, standing for the fast field.
            point(stageTime * 1.25 - i * 0.012, pt)
            p.glow(pt[0], pt[1], 16.0 - i * 2, lime, alpha * (1 - i / 6.0))
        }
        p.fill(p.circle(196.0, 210.0, 62.0), nightRaised, alpha)
        // Painter opacity is multiplied by alpha for the clipped inset; it is restored in finally,
        // as is the clip, so neither outlasts the lens.
        val opacity = p.opacity
        p.opacity = opacity * alpha
        try {
            val path = p.circle(196.0, 210.0, 60.0)
            val canvas = p.canvas
            val save = canvas.save()
            canvas.clipPath(path)
            try {
                p.fill(p.rect(134.0, 188.0, 124.0, 44.0), StageColors.alpha(copper, 0.35))
                repeat(9) { i ->
                    val x = 134 + ((i * 15 + stageTime * 1.5) % 124)
                    p.glow(x, 210 + sin(i * 2.1 + stageTime * 3) * 12, 7.0, electron, strength = 0.9)
                    p.fill(p.circle(x, 210 + sin(i * 2.1 + stageTime * 3) * 12, 3.2), freeCore)
                }
            } finally {
                canvas.restoreToCount(save)
            }
        } finally {
            p.opacity = opacity
        }
        p.stroke(p.circle(196.0, 210.0, 62.0), copper, 3.0, alpha)
        p.stroke(p.line(196.0, 148.0, 230.0, 96.0), copper, 1.5, alpha * 0.6)
    }

    private fun labels(p: StagePainter) {
        // Each caption group fades with its own progress window; the final formulas only ramp in
        // and then stay.
        val offMix = bump(stageProgress, 0.6, 0.9, 1.35, 1.6)
        p.chip("I = 0 A", 200.0, 384.0, 104.0, electron, offMix)
        p.text("Schalter offen", 175.0, 62.0, alpha = offMix)

        val valueMix = bump(stageProgress, 2.55, 2.85, 3.4, 3.65)
        // The value chips are skipped while almost invisible, which also saves formatting the
        // numbers.
        if (valueMix > 0.003) {
            p.chip("U ${stageNumber(voltage, 1)} V", 90.0, 384.0, 112.0, copper, valueMix)
            p.chip("R ${stageNumber(resistance, 0)} Ω", 205.0, 384.0, 104.0, proton, valueMix)
            p.chip("I ${stageNumber(current, 2)} A", 320.0, 384.0, 112.0, electron, valueMix)
        }
        val scaleMix = bump(stageProgress, 3.55, 3.9, 4.3, 4.55)
        p.text("Elektronen: Bruchteile eines mm pro Sekunde", 200.0, 372.0, alpha = scaleMix)
        p.text("Feld: fast Lichtgeschwindigkeit", 200.0, 396.0, color = lime, alpha = scaleMix)
        val finalMix = ramp(stageProgress, 4.6, 4.95)
        p.chip("I = U / R", 200.0, 138.0, 112.0, lime, finalMix)
        p.chip("P = U · I", 200.0, 194.0, 112.0, amber, finalMix)
    }
}
