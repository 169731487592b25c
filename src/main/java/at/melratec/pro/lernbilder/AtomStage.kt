/*
 * Draws a zoom sequence driven entirely by progress, from about 0 to 8.9. A copper wire zooms in
 * and a lattice of copper atoms appears. Its centre grows into one atom whose nucleus, shells and
 * 29 electrons are revealed. The atom then shrinks back into a lattice of positive cores with free
 * electrons, a circuit with battery, lamp and magnifier follows, and sparks fly back into a small
 * atom. draw stores its inputs, recomputes the atom's fields in atomState, and then calls each
 * scene in a fixed order. Each scene derives its visibility from ramps over progress, and time
 * only animates motion within a scene. The random layouts are built once from Seeded with fixed
 * seeds.
 */
package at.melratec.pro.lernbilder

import at.melratec.pro.color
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Stage drawing for the atom lessons. */
val atomStage: StageDrawing = AtomStage

/**
 * "Vom Atom zum Kupfer": from a copper wire down into its lattice and a single
 * copper atom (29 protons, 29 electrons), out again to the lattice of atom cores
 * with free electrons, and finally to a circuit with battery and lamp.
 */
object AtomStage : StageDrawing {

    // Atom state, derived from the progress in atomState() every frame.
    private var atomScale = 0.0
    private var aNucleus = 0.0
    private var aShown = 0.0
    private var aInner = 0.0
    private var aHighlight = 0.0
    private var aCloud = 0.0
    private var aSphere = 0.0
    private var aPlus = 0.0
    private var aOpacity = 0.0
    /**
     * aFinal marks the closing scene (progress ≥ 6.95); in it, shellDrawn skips its ramp and
     * atomState fixes most layers.
     */
    private var aFinal = false

    // ---------------------------------------------------------------- background

    private class Star(val x: Double, val y: Double, val r: Double, val o: Double, val speed: Double)

    /**
     * There are 38 stars. stars() scrolls each one upward by progress × speed and wraps it within
     * a 420 px band.
     */
    private val stars = run {
        val s = Seeded(7)
        List(38) { Star(s.next() * 400, s.next() * 420, 0.4 + s.next() * 1.1, 0.12 + s.next() * 0.35, 6 + s.next() * 10) }
    }

    // ---------------------------------------------------------------- copper lattice (early scene)

    private class Site(val i: Int, val j: Int, val phase: Double)

    /**
     * A 7 × 7 grid of sites, indexed −3..3 in both directions, each with its own wobble phase.
     */
    private val sites = run {
        val s = Seeded(11)
        buildList { for (i in -3..3) for (j in -3..3) add(Site(i, j, s.next() * 6.28)) }
    }

    private class Wanderer(val ax: Double, val ay: Double, val px: Double, val py: Double)

    /**
     * There are 34 free electrons. ax and ay are the speeds of their x and y oscillations, and px
     * and py are their phases.
     */
    private val free = run {
        val s = Seeded(13)
        List(34) { Wanderer(0.35 + s.next() * 0.7, 0.35 + s.next() * 0.7, s.next() * 6.28, s.next() * 6.28) }
    }

    // ---------------------------------------------------------------- atom

    private const val SIZE = 29

    private class Particle(val x: Double, val y: Double, val proton: Boolean, val index: Int)

    /**
     * The 19 nucleus particles sit on a spiral: the radius grows with √(i + 0.3), and each
     * particle is turned a fixed 2.39996 rad from the previous one. Even indices are protons (10
     * of them) and odd indices are neutrons (9).
     */
    private val particles = List(19) { i ->
        val r = 9.2 * sqrt(0.3 + i)
        val a = i * 2.39996
        Particle(cos(a) * r, sin(a) * r, i % 2 == 0, i)
    }.sortedByDescending { hypot(it.x, it.y) } // outermost ring behind, centre in front.

    private class Electron(val shell: Int, val a0: Double, val speed: Double, val radius: Double, val order: Int)

    private val radii = doubleArrayOf(48.0, 82.0, 118.0, 158.0)

    /**
     * The shells hold 2, 8, 18 and 1 electrons, 29 in all, which equals SIZE. order numbers them
     * 0..28 across the shells so that aShown can reveal them one at a time. Start angles are
     * evenly spaced within a shell and offset by 0.7 rad per shell, and outer shells turn more
     * slowly.
     */
    private val electrons = buildList {
        val counts = intArrayOf(2, 8, 18, 1)
        val speeds = doubleArrayOf(0.9, 0.55, 0.34, 0.20)
        var order = 0
        for (shell in 0 until 4) for (k in 0 until counts[shell]) {
            add(Electron(shell, k * (2 * PI) / counts[shell] + shell * 0.7, speeds[shell], radii[shell], order++))
        }
    }

    // ---------------------------------------------------------------- circuit loop and sparks

    // Closed circuit as a polyline: from the battery's upper terminal (56,185) up,
    // around the frame and back to its lower terminal (56,245).
    private val loop = doubleArrayOf(56.0, 185.0, 56.0, 96.0, 344.0, 96.0, 344.0, 330.0, 56.0, 330.0, 56.0, 245.0)
    /**
     * The five segment lengths add up to 89 + 288 + 234 + 288 + 85 = 984 px.
     */
    private val loopLength = run {
        var l = 0.0
        for (i in 0 until 5) l += hypot(loop[2 * i + 2] - loop[2 * i], loop[2 * i + 3] - loop[2 * i + 1])
        l
    }

    private fun loopPoint(fraction: Double, out: DoubleArray) {
        // floor wraps the fraction into [0, 1), so values above 1 or below 0 go round the loop;
        // the segments are then walked until the remaining distance fits. For example, 0.5 gives
        // 492 px: that passes 89 and 288 (377 in total) and lands 115 px down the right side, at
        // (344, 211).
        var p = (fraction - floor(fraction)) * loopLength
        for (i in 0 until 5) {
            val ax = loop[2 * i]; val ay = loop[2 * i + 1]
            val bx = loop[2 * i + 2]; val by = loop[2 * i + 3]
            val seg = hypot(bx - ax, by - ay)
            if (p <= seg) {
                val t = p / seg
                out[0] = ax + (bx - ax) * t; out[1] = ay + (by - ay) * t
                return
            }
            p -= seg
        }
        // This is reached only when rounding leaves p past the last segment; the point then falls
        // back to the loop's end at the lower terminal.
        out[0] = 56.0; out[1] = 245.0
    }

    private class Spark(val x: Double, val y: Double, val dx: Double, val dy: Double, val index: Int)

    /**
     * The 48 sparks start evenly spaced along the loop, each with a unit direction (cos a, sin a)
     * to fly out along later.
     */
    private val sparks = run {
        val s = Seeded(19)
        val tmp = DoubleArray(2)
        List(48) { i ->
            loopPoint(i / 48.0, tmp)
            val a = s.next() * 6.28
            Spark(tmp[0], tmp[1], cos(a), sin(a), i)
        }
    }

    // ---------------------------------------------------------------- lens

    private class LensElectron(val x0: Double, val y0: Double, val phase: Double)

    // Twelve electrons inside the lens (y from 58 to 134).
    private val lensElectrons = run {
        /**
         * x0 is an offset inside the 112 px band; circuit() adds motion to it, wraps it, and
         * places it at x 144 onward.
         */
        val s = Seeded(17)
        List(12) { LensElectron(s.next() * 112.0, 58 + s.next() * 76, s.next() * 6.28) }
    }

    // ---------------------------------------------------------------- paints

    private val copperLight = color(0xF7C49A)
    private val copperDark = color(0x8E4620)
    private val ionLight = color(0xE9A37A)
    private val ionDark = color(0x9A4D24)
    private val label = color(0xCFE0FF)
    private val starColor = color(0xBFD6FF)
    private val wireHighlight = color(0xFFE1C7)
    private val protonEdge = color(0xFFB2A4)
    private val neutronEdge = color(0xCBD3DF)
    private val freeCore = color(0xE6F8FF)
    private val ionPlus = color(0xFFF3E8)
    private val white = color(0xFFFFFF)

    /**
     * The copper ball shades the neutral sphere and lattice atoms; the ion ball, with its two
     * light stops, shades the positive cores.
     */
    private val copperBall = RadialStyle.ball(copperLight, StageColors.copper, copperDark)
    private val ionBall = RadialStyle.ball(ionLight, ionLight, ionDark)
    private val cloud = RadialStyle(intArrayOf(
        StageColors.alpha(StageColors.electron, 0.42),
        StageColors.alpha(StageColors.electron, 0.12),
        StageColors.alpha(StageColors.electron, 0.0),
    ), floatArrayOf(0f, 0.6f, 1f))
    private val amberGlow = RadialStyle.glow(StageColors.amber)
    private val electronGlow = RadialStyle.glow(StageColors.electron)
    private val electronGlowFull = RadialStyle.glow(StageColors.electron, 1.0)
    private val protonGlow = RadialStyle.glow(StageColors.proton, 0.6)

    // ---------------------------------------------------------------- state

    private var progress = 0.0
    private var time = 0.0
    private var intro = 1.0

    // ---------------------------------------------------------------- helpers

    private fun shellDrawn(shell: Int): Double {
        if (aFinal) return 1.0
        // Shell i is traced between progress 3.3 + 0.08 i and 3.75 + 0.08 i, so inner shells start
        // first; the outer shell (i = 3), for example, runs from 3.54 to 3.99.
        val offset = shell * 0.08
        return StageMath.ramp(progress, 3.3 + offset, 3.75 + offset)
    }

    // ---------------------------------------------------------------- frame

    @Synchronized
    override fun draw(p: StagePainter, stage: LessonStage, progress: Double, time: Double, intro: Double) {
        // progress has to be stored before atomState runs, because atomState reads it directly and
        // through latticeScale and latticeZoom.
        this.progress = progress
        this.time = time
        this.intro = intro
        atomState() // re-derive all state every frame

        // Only the starfield goes through the still-frame cache.
        val token = p.stillStart(this, progress)
        // On STILL_DONE the stars are skipped. On STILL_DIRECT they are drawn with no finish call.
        // Any other token is passed to stillFinish in finally, so it is closed even if drawing
        // throws.
        if (token != StagePainter.STILL_DONE) {
            if (token == StagePainter.STILL_DIRECT) {
                stars(p)
            } else try {
                stars(p)
            } finally { p.stillFinish(token) }
        }
        // The call order sets the layering: later scenes paint over earlier ones, so the labels
        // end up on top.
        wire(p)
        latticeOfAtoms(p)
        atom(p)
        latticeOfCores(p)
        circuit(p)
        sparks(p)
        labels(p)
    }

    private fun stars(painter: StagePainter) {
        for (s in stars) {
            // Kotlin's % keeps the sign, so the result lies in (−420, 420); adding 420 to a
            // negative value moves it back into [0, 420).
            val y = (s.y - progress * s.speed) % 420.0
            painter.fill(painter.circle(s.x, if (y < 0) y + 420.0 else y, s.r), starColor, s.o)
        }
    }

    // The copper wire the zoom starts on, with a glow running along it.
    private fun wire(painter: StagePainter) {
        // The wire fades out between progress 0.45 and 0.85, while zoom = 1 + 7 × ease(ramp)
        // enlarges the view between 0.08 and 0.92.
        val gone = StageMath.ramp(progress, 0.45, 0.85)
        val shown = 1.0 - gone
        if (shown <= 0.0) return
        val zoom = 7.0 * StageMath.ease(StageMath.ramp(progress, 0.08, 0.92)) + 1.0
        val canvas = painter.canvas
        // Translating to (200, 210), scaling, and translating back makes that point stay fixed
        // during the zoom; restoreToCount in finally undoes all three steps.
        val save = canvas.save()
        canvas.translate(200f, 210f)
        canvas.scale(zoom.toFloat(), zoom.toFloat())
        canvas.translate(-200f, -210f)
        try {
            val ease = StageMath.ease(intro)
            // The wire from (-40,300) to (440,116), shifted across its direction by offset.
            fun line(offset: Double) = painter.trimmed(
                painter.line(-40.0 + 0.358 * offset, 300.0 + 0.934 * offset, 440.0 + 0.358 * offset, 116.0 + 0.934 * offset),
                0.0, ease)
            painter.stroke(line(0.0), copperDark, 40.0, shown)
            painter.stroke(line(-3.0), StageColors.copper, 30.0, shown)
            painter.stroke(line(-9.0), wireHighlight, 4.0, shown * 0.55)
            // (x, y) follows the wire from (−40, 300) to (440, 116) once every 1 / 0.12 ≈ 8.3 time
            // units. The glow fades as progress goes from 0.05 to 0.3.
            val t = (time * 0.12) % 1.0
            val x = -40.0 + 480.0 * t
            val y = 300.0 - 184.0 * t
            painter.fillCircle(x, y, 16.0, amberGlow, x, y, 16.0,
                intro * 0.9 * (1.0 - StageMath.ramp(progress, 0.05, 0.3)) * shown)
        } finally {
            canvas.restoreToCount(save)
        }
    }

    // ---------------------------------------------------------------- scale-out lattices

    private val latticeScale: Double
        get() = StageMath.mix(0.35, 1.0, StageMath.ease(StageMath.ramp(progress, 0.40, 1.00)))

    /**
     * Between 1.15 and 1.95 the lattice zooms up toward 6.296296296296297 and carries the centre
     * atom with it; latticeOfCores runs the same factor backwards.
     */
    private val latticeZoom: Double
        get() = StageMath.mix(1.0, 6.296296296296297, StageMath.ease(StageMath.ramp(progress, 1.15, 1.95)))

    private fun latticeOfAtoms(painter: StagePainter) {
        // The product of a rising ramp (0.50–0.95) and a falling ramp (1.45–1.85) gives one
        // fade-in and one fade-out.
        val shown = StageMath.ramp(progress, 0.50, 0.95) * (1.0 - StageMath.ramp(progress, 1.45, 1.85))
        if (shown <= 0.0) return
        // Sites sit 54 px × scale apart; at the starting latticeScale of 0.35, for example, they
        // are 18.9 px apart.
        val scale = latticeScale * latticeZoom
        for (s in sites) {
            if (s.i == 0 && s.j == 0) continue // the centre becomes the atom below
            val x = 200 + s.i * 54 * scale + sin(time * 3.0 + s.phase) * 1.3
            val y = 205 + s.j * 54 * scale + cos(time * 2.6 + s.phase) * 1.3
            val r = 27.0 * scale
            painter.fillCircle(x, y, r, cloud, x, y, r, shown)
            painter.ball(x, y, 15.0 * scale, copperBall, shown)
        }
    }

    // ---------------------------------------------------------------- zoom and atom state

    private fun atomState() {
        // Final scene: the atom reappears at 0.56 scale, where the sparks gather.
        if (progress >= 6.95) {
            // atomScale eases up between 8.55 and 8.88 and the opacity between 8.6 and 8.85. All
            // 29 electrons stay shown, and the cloud, sphere, highlight and plus signs are off.
            atomScale = StageMath.ease(StageMath.ramp(progress, 8.55, 8.88)) * 0.56
            aOpacity = StageMath.ramp(progress, 8.6, 8.85)
            aCloud = 0.0; aSphere = 0.0; aNucleus = 0.5; aShown = SIZE.toDouble(); aInner = 1.0; aHighlight = 0.0; aPlus = 0.0; aFinal = true; return
        }
        // Below 6.95 every field is recomputed, so nothing from the final scene lingers when
        // progress moves backwards.
        aFinal = false
        // 27/170: the atom's cloud (r 170) starts as large as a lattice site's cloud (r 27).
        val drifted = (if (progress < 1.15) latticeScale else latticeZoom) * 0.1588235294117647
        // drifted follows latticeScale before 1.15 and latticeZoom after it. For example, 0.35 ×
        // 0.1588 ≈ 0.0556 gives a cloud radius of about 9.45 = 27 × 0.35. At the end of
        // latticeZoom, 6.2963 × 0.1588 ≈ 1.0, so the atom is at full size when the 1.0 → 0.84
        // easing takes over at 4.35.
        val zoomed = if (progress > 4.35) StageMath.mix(1.0, 0.84, StageMath.ease(StageMath.ramp(progress, 4.35, 4.70)))
            else drifted
        // After 6.15 the atom shrinks from 0.84 back to 0.1588, where its 170 px cloud matches a
        // 27 px site cloud, over the same range in which latticeOfCores unzooms.
        atomScale = if (progress > 6.15) {
            StageMath.mix(0.84, 0.1588235294117647, StageMath.ease(StageMath.ramp(progress, 6.15, 6.85)))
        } else zoomed
        // The nucleus stays at 0.28 until 2.10, grows toward 2.9 for the close-up of protons and
        // neutrons, and then eases to 0.5 between 3.10 and 3.70.
        aNucleus = when {
            progress < 2.10 -> 0.28
            progress < 3.10 -> StageMath.mix(0.28, 2.9, StageMath.ease(StageMath.ramp(progress, 2.10, 2.90)))
            else -> StageMath.mix(2.9, 0.5, StageMath.ease(StageMath.ramp(progress, 3.10, 3.70)))
        }
        // The atom fades in together with the atom lattice (0.50–0.95) and fades out between 6.75
        // and 6.95 as the cores take over.
        aOpacity = StageMath.ramp(progress, 0.50, 0.95) * (1.0 - StageMath.ramp(progress, 6.75, 6.95))
        aCloud = if (progress < 2.05) 1.0 else 1.0 - StageMath.ramp(progress, 2.05, 2.50)
        aSphere = 1.0 - StageMath.ramp(progress, 1.35, 1.80)
        // aShown runs from 0 to 29 and is compared with each electron's order in atom(), so the
        // electrons appear one after another between 3.45 and 4.00.
        aShown = SIZE * StageMath.ramp(progress, 3.45, 4.00)
        // The inner shells dim to 1 − 0.78 = 22% between 5.45 and 5.90, while the outer electron
        // is highlighted, and brighten again between 6.20 and 6.60.
        aInner = 1.0 - 0.78 * StageMath.ramp(progress, 5.45, 5.90) * (1.0 - StageMath.ramp(progress, 6.20, 6.60))
        aHighlight = StageMath.ramp(progress, 5.50, 5.95) * (1.0 - StageMath.ramp(progress, 6.30, 6.70))
        aPlus = StageMath.bump(progress, 2.55, 2.90, 3.20, 3.50)
    }

    // Scratch point for the loop and the outer electron's label.
    private val point = DoubleArray(2)

    /**
     * This repeats the outer electron's position math from atom() in screen coordinates (centre
     * 200, 205, scaled by atomScale), so the label follows the drawn electron, wobble included.
     */
    private fun outerElectron(out: DoubleArray) {
        val e = electrons.last()
        val radius = e.radius + sin(time * 3.1) * 5.0 * aHighlight
        val angle = e.a0 + time * e.speed
        out[0] = 200 + atomScale * cos(angle) * radius
        out[1] = 205 + atomScale * sin(angle) * radius
    }

    // ---------------------------------------------------------------- scene: one atom
    //
    // atomScale scales the whole atom; the nucleus is scaled once more by aNucleus.
    //
    private fun atom(painter: StagePainter) {
        // Nothing is drawn when the atom is almost invisible or scaled to nothing.
        if (aOpacity <= 0.003 || atomScale <= 0.0001) return
        val opacity = painter.opacity
        // The painter's opacity becomes aOpacity times its current value for the whole atom, and
        // finally restores it even if drawing throws.
        painter.opacity = aOpacity * opacity
        try {
            val canvas = painter.canvas
            val save = canvas.save()
            try {
                // The atom is drawn in local coordinates around (0, 0), which the translate and
                // scale map to (200, 205) at atomScale.
                canvas.translate(200f, 205f)
                canvas.scale(atomScale.toFloat(), atomScale.toFloat())
                painter.fillCircle(0.0, 0.0, 170.0, cloud, 0.0, 0.0, 170.0, aCloud)
                painter.ball(0.0, 0.0, 94.0, copperBall, aSphere)
                for (i in radii.indices) {
                    // Each shell is drawn as a circle trimmed from 0 to shellDrawn(i), so it
                    // traces itself in; only the three inner shells dim with aInner.
                    val shell = painter.trimmed(painter.circle(0.0, 0.0, radii[i]), 0.0, shellDrawn(i))
                    painter.stroke(shell, StageColors.electron, 1.6, 0.32 * (if (i < 3) aInner else 1.0))
                }

                val nucleusCanvas = painter.canvas
                val nucleusSave = nucleusCanvas.save()
                try {
                    // This scales on top of atomScale, so the nucleus appears at atomScale × aNucleus.
                    nucleusCanvas.scale(aNucleus.toFloat(), aNucleus.toFloat())
                    painter.fillCircle(0.0, 0.0, 52.0, protonGlow, 0.0, 0.0, 52.0)
                    for (particle in particles) {
                        // Each particle jiggles ±0.6 px with a phase taken from its index, so
                        // neighbours do not move in step.
                        val x = particle.x + sin(time * 2.2 + particle.index) * 0.6
                        val y = particle.y + cos(time * 1.9 + particle.index) * 0.6
                        painter.fill(painter.circle(x, y, 9.5), if (particle.proton) StageColors.proton else StageColors.neutron)
                        painter.stroke(painter.circle(x, y, 9.5), if (particle.proton) protonEdge else neutronEdge, 1.0)
                        if (particle.proton && aPlus > 0.003) {
                            painter.plainText("+", x, y, 12.0, 800, white, opacity = aPlus)
                        }
                    }
                } finally {
                    nucleusCanvas.restoreToCount(nucleusSave)
                }

                for (electron in electrons) {
                    // Electron k starts to appear once aShown passes k, so with aShown at 10.4,
                    // for example, orders 0–9 are fully in and order 10 is partly in.
                    val appear = StageMath.clamp(aShown - electron.order)
                    if (appear <= 0.0) continue
                    val outer = electron.shell == 3
                    // Only the outer electron wobbles its radius by ±5 px and grows by up to 1.1 ×
                    // aHighlight while highlighted.
                    val radius = electron.radius + if (outer) sin(time * 3.1) * 5.0 * aHighlight else 0.0
                    val angle = electron.a0 + time * electron.speed
                    val x = cos(angle) * radius
                    val y = radius * sin(angle)
                    val size = StageMath.back(appear) * (if (outer) 1.0 + aHighlight * 1.1 else 1.0)
                    val dim = if (electron.shell < 3) aInner else 1.0
                    val glow = 11.0 * size
                    painter.fillCircle(x, y, glow, electronGlow, x, y, glow, dim * 0.6)
                    painter.fill(painter.circle(x, y, 5.2 * size), StageColors.electron, dim)
                    if (outer && aHighlight > 0.0) {
                        // Expanding ring around the outer electron.
                        val ring = time * 1.2 % 1.0
                        // The ring grows from 10 to 32 px and fades as it grows, starting over
                        // every 1 / 1.2 time units.
                        painter.stroke(painter.circle(x, y, 22.0 * ring + 10.0), StageColors.lime, 2.0, (1.0 - ring) * aHighlight)
                    }
                }
            } finally {
                canvas.restoreToCount(save)
            }
        } finally {
            painter.opacity = opacity
        }
    }

    // ---------------------------------------------------------------- shared: lattice of atom cores
    //
    // Positive atom cores with free electrons moving between them.
    //
    private fun latticeOfCores(painter: StagePainter) {
        // The cores show from 6.30 to 6.70 and leave between 7.35 and 7.62, when the circuit takes
        // over.
        val shown = StageMath.ramp(progress, 6.30, 6.70) * (1.0 - StageMath.ramp(progress, 7.35, 7.62))
        if (shown <= 0.0) return
        // Mirrors latticeZoom backwards over the same range as atomScale, so the cores meet the shrinking
        // atom.
        val zoom = StageMath.mix(6.296296296296297, 1.0, StageMath.ease(StageMath.ramp(progress, 6.15, 6.85)))
        // glide moves the lattice up to y 96 and shrinks it to 0.28, so it ends inside the
        // circuit's magnifier at (200, 96).
        val glide = StageMath.ease(StageMath.ramp(progress, 7.20, 7.65))
        val yShift = StageMath.mix(205.0, 96.0, glide)
        val scale = zoom * StageMath.mix(1.0, 0.28, glide)
        val opacity = painter.opacity
        painter.opacity = shown * opacity
        try {
            for (s in sites) {
                val x = 200 + s.i * 54 * scale + sin(time * 3.0 + s.phase) * 1.2
                val y = yShift + s.j * 54 * scale + cos(time * 2.7 + s.phase) * 1.2
                // The centre core appears only between 6.80 and 6.95, where the shrinking atom
                // sits, and its "+" shows once it is more than half visible.
                val core = if (s.i == 0 && s.j == 0) StageMath.ramp(progress, 6.80, 6.95) else 1.0
                val r = 13.0 * scale
                painter.ball(x, y, r, ionBall, core)
                if (core > 0.5) painter.plainText("+", x, y, r, 700, ionPlus)
            }
            // Free electrons fade in between the cores.
            val bloom = StageMath.ramp(progress, 6.60, 6.95)
            // The free electrons wander up to ±175 px from the centre in x and y, and glide
            // shrinks that motion together with the lattice.
            for (e in free) {
                val dx = sin(time * e.ax + e.px) * 175 * cos(time * 0.31 + e.py * 0.5)
                val dy = 175 * sin(time * e.ay + e.py)
                val shrink = StageMath.mix(1.0, 0.28, glide)
                val xs = 200 + dx * shrink
                val ys = yShift + dy * shrink
                painter.fillCircle(xs, ys, 8.0, electronGlowFull, xs, ys, 8.0, bloom)
                painter.fill(painter.circle(xs, ys, 3.0), freeCore, bloom)
            }
        } finally {
            painter.opacity = opacity
        }
    }

    // ---------------------------------------------------------------- scene: circuit + light
    //
    // Circuit with battery and lamp, and a magnified piece of the wire with electrons
    // drifting between the cores.
    //
    private fun circuit(painter: StagePainter) {
        // The circuit fades in between 7.25 and 7.60 and out between 8.30 and 8.60, when the
        // sparks take over.
        val shown = StageMath.ramp(progress, 7.25, 7.60) * (1.0 - StageMath.ramp(progress, 8.30, 8.60))
        if (shown <= 0.0) return
        val opacity = painter.opacity
        painter.opacity = shown * opacity
        try {
            // The wire traces itself along the loop from the battery's upper terminal between 7.30
            // and 7.85.
            painter.stroke(painter.trimmed(painter.polyline(loop), 0.0, StageMath.ease(StageMath.ramp(progress, 7.30, 7.85))), StageColors.copper, 5.0)

            // Battery pops in.
            val pop = StageMath.back(StageMath.ramp(progress, 7.50, 7.85))
            // The battery is scaled by pop about (56, 215), midway between its terminals at 185
            // and 245.
            val canvas = painter.canvas
            val save = canvas.save()
            canvas.translate(56f, 215f)
            canvas.scale(pop.toFloat(), pop.toFloat())
            canvas.translate(-56f, -215f)
            try {
                painter.stroke(painter.path().apply { moveTo(56f, 185f); lineTo(56f, 207f); moveTo(56f, 223f); lineTo(56f, 245f) }, StageColors.copper, 5.0)
                painter.stroke(painter.line(44.0, 207.0, 68.0, 207.0), StageColors.nightInk, 7.0)
                painter.stroke(painter.line(34.0, 223.0, 78.0, 223.0), StageColors.nightInk, 3.0)
                painter.plainText("−", 94.0, 205.0, 20.0, 700, StageColors.electron)
                painter.plainText("+", 94.0, 229.0, 18.0, 700, StageColors.proton)
            } finally {
                canvas.restoreToCount(save)
            }

            // Lamp with a flickering glow.
            val lit = StageMath.ramp(progress, 7.88, 8.05)
            // lit gates the lamp glow, the electron flow and the lens drift; the glow flickers
            // between 50% and 100% of lit.
            painter.fillCircle(344.0, 213.0, 62.0, amberGlow, 344.0, 213.0, 62.0,
                lit * (0.75 + 0.25 * sin(time * 7.0)))
            val lamp = StageMath.back(StageMath.ramp(progress, 7.60, 7.90))
            val lampCanvas = painter.canvas
            val lampSave = lampCanvas.save()
            lampCanvas.translate(344f, 213f)
            lampCanvas.scale(lamp.toFloat(), lamp.toFloat())
            lampCanvas.translate(-344f, -213f)
            try {
                painter.fill(painter.circle(344.0, 213.0, 18.0), StageColors.night)
                painter.stroke(painter.circle(344.0, 213.0, 18.0), StageColors.nightInk, 3.0)
                painter.stroke(painter.path().apply { moveTo(331.3f, 200.3f); lineTo(356.7f, 225.7f); moveTo(356.7f, 200.3f); lineTo(331.3f, 225.7f) }, StageColors.nightInk, 3.0)
            } finally {
                lampCanvas.restoreToCount(lampSave)
            }

            // Electrons drift along the loop once the lamp is lit.
            for (i in 0 until 24) {
                // The 24 electrons are spaced 1/24 of the loop apart. They move only once lit is
                // above zero, at 0.035 loop per time unit when fully lit, and loopPoint wraps the
                // growing fraction.
                val f = i / 24.0 + time * 0.035 * lit
                loopPoint(f, point)
                painter.fill(painter.circle(point[0], point[1], 3.4), StageColors.electron, 0.9 * lit)
            }

            // Magnifier: ion cores and electrons, clipped to the lens.
            val glass = StageMath.ramp(progress, 7.45, 7.80)
            // The lens background is filled before the clip is set up. The 56 px copper rim is
            // stroked after the clip is restored, so it covers the clipped edge.
            painter.fill(painter.circle(200.0, 96.0, 56.0), StageColors.nightRaised, glass)
            val outerOpacity = painter.opacity
            painter.opacity = outerOpacity * glass
            try {
                val rim = painter.circle(200.0, 96.0, 54.0)
                val lensCanvas = painter.canvas
                val lensSave = lensCanvas.save()
                lensCanvas.clipPath(rim)
                try {
                    var x = 150.0
                    // Ion cores sit on a 25 px grid at x 150..250 and y 58, 83, 108 and 133.
                    while (x <= 250.0) { var y = 58.0; while (y <= 134.0) { painter.ball(x, y, 7.0, ionBall); y += 25.0 }; x += 25.0 }
                    for (e in lensElectrons) {
                        val jitter = (1 - lit) * 14
                        // Until the lamp is lit the electrons jitter by up to ±14 px in place;
                        // once lit they drift right at 22 px per time unit. The double % 112 maps
                        // any value, negative ones too, into [0, 112), so x0 stays in [144, 256).
                        val x0 = 144 + ((e.x0 + 22 * time * lit + sin(time * 1.7 + e.phase) * jitter) % 112 + 112) % 112
                        painter.fill(painter.circle(x0, e.y0 + cos(time * 2.1 + e.phase) * (4 + jitter * 0.5), 3.3), StageColors.electron)
                    }
                } finally {
                    lensCanvas.restoreToCount(lensSave)
                }
            } finally {
                painter.opacity = outerOpacity
            }
            painter.stroke(painter.circle(200.0, 96.0, 56.0), StageColors.copper, 3.0, glass)

            // Arrow showing the direction the electrons move.
            val work = StageMath.bump(progress, 7.90, 8.05, 8.25, 8.40)
            // The arrow and its caption rise between 7.90 and 8.05 and fall between 8.25 and 8.40.
            painter.stroke(painter.path().apply { moveTo(176f, 30f); lineTo(220f, 30f); moveTo(214f, 25f); lineTo(221f, 30f); lineTo(214f, 35f) }, StageColors.electron, 2.0, work)
            painter.plainText("Elektronen", 198.0, 16.0, 12.0, 400, StageColors.nightMuted, opacity = work)
        } finally {
            painter.opacity = opacity
        }
    }

    // ---------------------------------------------------------------- scene: sparks flying back into the atom

    private fun sparks(painter: StagePainter) {
        // Sparks fly 60 px outward between 8.30 and 8.60, then sink between 8.60 and 8.85 onto
        // electron index % 29 of the regrowing atom. Spark 30, for example, targets electron 1, so
        // electrons 0–18 each receive two sparks.
        val fly = StageMath.ramp(progress, 8.30, 8.60)
        val sink = StageMath.ramp(progress, 8.60, 8.85)
        val shown = StageMath.ramp(progress, 8.28, 8.34) * (1.0 - StageMath.ramp(progress, 8.80, 8.88))
        if (shown <= 0.0) return
        for (s in sparks) {
            val outX = s.x + s.dx * 60 * StageMath.ease(fly)
            val outY = s.y + s.dy * 60 * StageMath.ease(fly)
            val e = electrons[s.index % SIZE]
            val angle = e.a0 + time * e.speed
            // The 0.56 must equal the final atomScale in atomState(); otherwise the sparks miss the
            // electrons they fly into.
            val homeX = 200 + cos(angle) * e.radius * 0.56
            val homeY = 205 + sin(angle) * e.radius * 0.56
            // Every third spark, starting with index 0, is copper-coloured and the rest are
            // electron-coloured.
            val color = if (s.index % 3 == 0) StageColors.copper else StageColors.electron
            painter.fill(painter.circle(StageMath.mix(outX, homeX, StageMath.ease(sink)), StageMath.mix(outY, homeY, StageMath.ease(sink)), 3.0), color, shown)
        }
    }

    // ---------------------------------------------------------------- labels

    private fun labels(painter: StagePainter) {
        // Before 6.95, the nucleus, shell and outer-electron labels may show; in the final scene
        // they are forced off.
        val phase1 = progress < 6.95

        // Nucleus and shell labels.
        val reveal = if (phase1) StageMath.bump(progress, 1.75, 2.00, 2.20, 2.40) else 0.0
        if (reveal > 0.0) {
            painter.stroke(painter.path().apply { moveTo(214f, 214f); lineTo(262f, 258f); moveTo(318f, 108f); lineTo(340f, 86f) }, label, 1.0, 0.5 * reveal)
            painter.plainText("Kern", 266.0, 268.0, color = label, align = Anchor.LEADING, opacity = reveal)
            painter.plainText("Hülle", 344.0, 76.0, color = label, align = Anchor.LEADING, opacity = reveal)
        }

        // Particle labels.
        val particle = StageMath.bump(progress, 2.70, 2.95, 3.10, 3.30)
        if (particle > 0.0) {
            painter.fill(painter.circle(104.0, 398.0, 7.0), StageColors.proton, particle)
            painter.plainText("Proton, positiv", 117.0, 398.0, color = StageColors.nightInk, align = Anchor.LEADING, opacity = particle)
            painter.fill(painter.circle(236.0, 398.0, 7.0), StageColors.neutron, particle)
            painter.plainText("Neutron", 249.0, 398.0, color = StageColors.nightInk, align = Anchor.LEADING, opacity = particle)
        }
        val counted = StageMath.bump(progress, 3.45, 3.70, 4.30, 4.45)
        // The counter uses the same ramp as aShown, so it reads the number of electrons revealed
        // so far; a ramp value of 0.5, for example, gives 14.5, shown as 15.
        if (counted > 0.003) painter.plainText("${(SIZE * StageMath.ramp(progress, 3.45, 4.00)).roundToInt()} Elektronen", 200.0, 400.0, color = StageColors.nightInk, opacity = counted)

        // Charge balance.
        val keep = 1.0 - StageMath.ramp(progress, 5.35, 5.60)
        // The +29 and −29 chips slide in from off-screen to x 38 and 362 between 4.45 and 4.75;
        // keep fades them, and the neutral chip, out between 5.35 and 5.60.
        val plusIn = StageMath.ramp(progress, 4.45, 4.75)
        val small = StageMath.ramp(progress, 4.78, 4.98)
        val fromLeft = StageMath.mix(-40.0, 38.0, StageMath.ease(plusIn))
        val fromRight = StageMath.mix(440.0, 362.0, StageMath.ease(plusIn))
        chip(painter, "+$SIZE", fromLeft, 205.0, 68.0, StageColors.proton, protonEdge, plusIn * keep)
        chip(painter, "−$SIZE", fromRight, 205.0, 68.0, StageColors.electron, color(0xA8E6FF), plusIn * keep)
        if (small * keep > 0.003) {
            // s is kept at 0.01 or more so the canvas scale never reaches zero or turns negative
            // while the chip pops in.
            val s = max(0.01, StageMath.back(small))
            val canvas = painter.canvas
            val save = canvas.save()
            canvas.translate(200f, 398f)
            canvas.scale(s.toFloat(), s.toFloat())
            canvas.translate(-200f, -398f)
            try {
                chip(painter, "0 · neutral", 200.0, 398.0, 120.0, StageColors.lime, color(0xDDF6C2), small * keep)
            } finally {
                canvas.restoreToCount(save)
            }
        }

        // Label for the outer electron.
        val outer = if (phase1) StageMath.bump(progress, 5.55, 5.85, 6.15, 6.35) else 0.0
        if (outer > 0.0) {
            // This reuses the shared point array, which is also the loop's scratch; both uses only
            // need it for the moment.
            outerElectron(point)
            val chip = color(0xDDF6C2)
            painter.plainText("Außenelektron", point[0] + 16, point[1] - 14, color = chip, align = Anchor.LEADING, opacity = outer)
        }

        val ion = StageMath.bump(progress, 6.75, 6.95, 7.12, 7.30)
        if (ion > 0.0) {
            painter.ball(92.0, 398.0, 8.0, ionBall, ion)
            painter.plainText("Atomrumpf (+)", 106.0, 398.0, color = StageColors.nightInk, align = Anchor.LEADING, opacity = ion)
            painter.fill(painter.circle(236.0, 398.0, 4.2), StageColors.electron, ion)
            painter.plainText("freies Elektron", 247.0, 398.0, color = StageColors.nightInk, align = Anchor.LEADING, opacity = ion)
        }
    }

    // A pill label with a soft tinted fill.
    private fun chip(painter: StagePainter, text: String, x: Double, y: Double, w: Double, color: Int, edge: Int, opacity: Double) {
        // The pill is 32 px tall with a 16 px corner radius, so its ends are full semicircles. It
        // gets a 17% alpha fill with a full-colour outline, and edge colours the text.
        if (opacity <= 0.003) return
        val pill = painter.rect(x - w / 2, y - 16, w, 32.0, 16.0)
        painter.fill(pill, StageColors.alpha(color, 0.17), opacity)
        painter.stroke(pill, color, 1.0, opacity)
        painter.plainText(text, x, y, 15.0, 800, edge, opacity = opacity)
    }
}
