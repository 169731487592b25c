/*
 * Draws an eleven-scene magnetism lesson onto a StagePainter. The public draw walks scene indices
 * 0 to 10 and asks StagePainter.scene how visible each one is at the current progress. For each
 * visible scene it scales the painter's opacity and hands the index to a private Renderer, which
 * picks one routine per index. Each routine combines FoundationStageDrawing helpers (magnets,
 * arrows, badges, charges) with the painter's raw shapes and text. The painter's opacity is the
 * only state the scenes share, and it is restored after every scene.
 */
package at.melratec.pro.lernbilder

import kotlin.math.cos
import kotlin.math.sin

object MagnetismStage : StageDrawing {
    /**
     * Built fresh on every draw call around a FoundationStageDrawing that wraps the caller's
     * painter, so it keeps no state between frames.
     */
    private class Renderer(private val drawing: FoundationStageDrawing) {
        /**
         * Re-read from the wrapped drawing on each access rather than cached.
         */
        private val painter: StagePainter
            get() = drawing.p

        /**
         * Maps a scene index to its routine; the draw loop's last index, 10, falls through to the
         * else branch as the closing summary scene.
         */
        fun draw(index: Int) {
            when (index) {
                0 -> poles()
                1 -> split()
                2 -> fieldLoops()
                3 -> particleForce()
                4 -> wire()
                5 -> coil()
                6 -> core()
                7 -> force()
                8 -> direction()
                9 -> induction()
                else -> {
                    drawing.magnet(140.0, 85.0, 120.0)
                    drawing.badge("Strom ↔ Magnetfeld", 174.0, width = 255.0)
                }
            }
        }

        /**
         * In the top row the arrows at y = 128 point toward each other (attraction). The bottom
         * row flips the right magnet with northLeft = false, and its arrows at y = 253 point apart
         * (repulsion).
         */
        private fun poles() {
            drawing.magnet(40.0, 110.0, 110.0)
            drawing.magnet(250.0, 110.0, 110.0)
            drawing.arrow(164.0, 128.0, 190.0, 128.0, StageColors.lime)
            drawing.arrow(236.0, 128.0, 210.0, 128.0, StageColors.lime)
            painter.text("S und N: anziehend", 200.0, 183.0, 17.0)

            drawing.magnet(40.0, 235.0, 110.0)
            drawing.magnet(250.0, 235.0, 110.0, northLeft = false)
            drawing.arrow(190.0, 253.0, 164.0, 253.0, StageColors.proton)
            drawing.arrow(210.0, 253.0, 236.0, 253.0, StageColors.proton)
            painter.text("S und S: abstoßend", 200.0, 308.0, 17.0)
            painter.text("Pole sind keine elektrischen Ladungen", 200.0, 365.0, 13.0)
        }

        private fun split() {
            drawing.magnet(90.0, 80.0, 220.0)
            // Dashed vertical cut mark at x = 200 over the upper magnet, from which the two arrows
            // lead to the two smaller magnets.
            painter.stroke(painter.line(200.0, 65.0, 200.0, 133.0), StageColors.nightInk, 1.5, dash = DASHED_44)
            drawing.arrow(175.0, 148.0, 125.0, 215.0)
            drawing.arrow(225.0, 148.0, 275.0, 215.0)
            drawing.magnet(55.0, 235.0, 125.0)
            drawing.magnet(220.0, 235.0, 125.0)
            painter.text("N und S", 117.0, 303.0, 16.0)
            painter.text("N und S", 282.0, 303.0, 16.0)
            drawing.badge("Zwei vollständige Polpaare", 365.0, width = 300.0)
        }

        private fun fieldLoops() {
            // Offsets come in symmetric pairs, giving one loop above and one below the axis at y =
            // 205. Control points sit at 205 + offset · 1.8, so offset 120 gives 421 and -120
            // gives -11. The arrows sit at 205 + offset · 1.35, so offset 50 gives 272.5.
            for (offset in doubleArrayOf(-50.0, 50.0, -85.0, 85.0, -120.0, 120.0)) {
                val path = painter.path()
                path.moveTo(130f, 205f)
                path.cubicTo(20f, (205 + offset * 1.8).toFloat(), 380f, (205 + offset * 1.8).toFloat(), 270f, 205f)
                painter.stroke(path, StageColors.alpha(StageColors.lime, 0.55), 2.0)
                drawing.arrow(183.0, 205 + offset * 1.35, 217.0, 205 + offset * 1.35, StageColors.lime, 2.0)
            }
            // Drawn after the loops so the magnet body covers their ends. The following arrow runs
            // right to left, opposite to the outer arrows, to show the field inside.
            drawing.magnet(130.0, 187.0, 140.0)
            drawing.arrow(228.0, 205.0, 172.0, 205.0, StageColors.nightInk, 2.0)
            painter.text("Außen N → S", 200.0, 55.0, 17.0, color = StageColors.lime)
            painter.text("Innen S → N", 200.0, 378.0, 17.0, color = StageColors.lime)
        }

        private fun particleForce() {
            painter.text("Punktladung im Magnetfeld", 200.0, 65.0, 17.0)
            drawing.charge(100.0, 160.0, true, 22.0)
            painter.text("ruhend", 100.0, 215.0, 16.0)
            painter.text("F = 0", 100.0, 251.0, 20.0, color = StageColors.lime)

            // Moving charge: velocity arrow points up, B points right, and the circled cross marks
            // a force into the page.
            drawing.charge(285.0, 160.0, true, 22.0)
            drawing.arrow(285.0, 126.0, 285.0, 88.0, StageColors.electron)
            painter.text("v", 310.0, 110.0, 16.0, color = StageColors.electron)
            drawing.arrow(250.0, 235.0, 320.0, 235.0, StageColors.lime)
            painter.text("B →", 285.0, 271.0, 17.0, color = StageColors.lime)
            painter.stroke(painter.circle(285.0, 310.0, 15.0), StageColors.amber, 2.0)
            painter.text("×", 285.0, 310.0, 24.0, color = StageColors.amber)
            painter.text("Kraft hinein", 285.0, 349.0, 15.0, color = StageColors.amber)
            painter.text("v ↑ und B →: v × B hinein", 200.0, 393.0, 13.0)
        }

        private fun wire() {
            // Draws a field ring and a tangent arrow at its top point (cy - r). Outward current
            // moves the arrow leftward across the top, which is counterclockwise on screen; inward
            // current moves it rightward, which is clockwise.
            fun ringArrow(cx: Double, cy: Double, r: Double, outward: Boolean) {
                painter.stroke(painter.circle(cx, cy, r), StageColors.lime, 2.0)
                if (outward) drawing.arrow(cx + 16, cy - r, cx - 16, cy - r, StageColors.lime, 2.0)
                else drawing.arrow(cx - 16, cy - r, cx + 16, cy - r, StageColors.lime, 2.0)
            }
            // Each entry gives the wire's x centre and whether current leaves the page: dot and
            // counterclockwise rings if it does, cross and clockwise rings if it does not.
            for ((cx, outward) in WIRES) {
                ringArrow(cx, 200.0, 54.0, outward)
                ringArrow(cx, 200.0, 80.0, outward)
                painter.fill(painter.circle(cx, 200.0, 18.0), StageColors.alpha(StageColors.copper, 0.3))
                painter.stroke(painter.circle(cx, 200.0, 18.0), StageColors.copper, 2.0)
                if (outward) painter.fill(painter.circle(cx, 200.0, 5.0), StageColors.nightInk)
                else painter.text("×", cx, 200.0, 28.0)
                painter.text(if (outward) "I heraus ·" else "I hinein ×", cx, 320.0, 16.0)
            }
            drawing.badge("Rechte Hand: Daumen mit I", 375.0, width = 310.0)
        }

        private fun coil() {
            // Field arrows are drawn before the windings so the copper ellipses lie on top of
            // them.
            for (y in doubleArrayOf(160.0, 200.0, 240.0)) {
                drawing.arrow(100.0, y, 300.0, y, StageColors.alpha(StageColors.lime, 0.65), 2.0)
            }
            // Eight windings whose first argument steps by 27 from 95 up to 284.
            for (i in 0 until 8) {
                painter.stroke(
                    painter.ellipse(105.0 + i * 27.0 - 10.0, 137.0, 20.0, 126.0),
                    StageColors.copper,
                    2.5,
                )
            }
            painter.text("S", 65.0, 200.0, 27.0, color = StageColors.electron)
            painter.text("N", 340.0, 200.0, 27.0, color = StageColors.proton)
            painter.text("Lange Luftspule · Mitte", 200.0, 77.0, 17.0)
            drawing.badge("B ≈ μ₀ · (N/l) · I", 327.0, width = 250.0)
            painter.text("Mehr Strom → mehr B", 200.0, 369.0, 16.0, color = StageColors.lime)
            painter.text("Stromumkehr → Pole vertauscht", 200.0, 396.0, 13.0)
        }

        private fun core() {
            painter.text("Magnetisierung im Kern", 200.0, 60.0, 17.0)
            // State 0 is drawn at y = 130 and state 1 at y = 245. Each arrow is 24 units long,
            // centred on (x, y).
            for (state in 0..1) {
                val y = 130.0 + state * 115.0
                painter.fill(painter.rect(65.0, y - 30.0, 270.0, 63.0, 12.0), StageColors.nightRaised)
                for (i in 0 until 6) {
                    val x = 90.0 + i * 43.0
                    // Unaligned row: angle i · 1.7 radians gives each arrow a different direction.
                    // In the aligned row every angle is 0, so all arrows point right.
                    val angle = if (state == 1) 0.0 else i * 1.7
                    drawing.arrow(
                        x - cos(angle) * 12.0,
                        y - sin(angle) * 12.0,
                        x + cos(angle) * 12.0,
                        y + sin(angle) * 12.0,
                        StageColors.lime,
                        2.0,
                    )
                }
                painter.text(if (state == 0) "ungeordnet" else "stärker ausgerichtet", 200.0, y + 55.0, 15.0)
            }
            drawing.badge("Verstärkung hat Grenzen", 367.0, width = 290.0)
            painter.text("Domänen: schematisch", 200.0, 397.0, 12.0)
        }

        private fun force() {
            var x = 75.0
            // Six upward field arrows at x = 75, 125, …, 325.
            while (x <= 325.0) {
                drawing.arrow(x, 250.0, x, 100.0, StageColors.alpha(StageColors.lime, 0.45), 2.0)
                x += 50.0
            }
            painter.stroke(painter.line(85.0, 180.0, 315.0, 180.0), StageColors.copper, 7.0)
            drawing.arrow(125.0, 160.0, 235.0, 160.0, StageColors.amber)
            painter.mathText("I = 0,50 unit(A)", 185.0, 135.0, 17.0, StageColors.amber, Anchor.CENTER, 1.0)
            painter.text("→", 285.0, 135.0, 20.0, color = StageColors.amber)
            painter.mathText("B = 0,20 unit(T)", 185.0, 70.0, 17.0, StageColors.lime, Anchor.CENTER, 1.0)
            painter.text("↑", 285.0, 70.0, 20.0, color = StageColors.lime)
            painter.mathText("l = 0,10 unit(m)", 200.0, 270.0, 17.0, StageColors.nightInk, Anchor.CENTER, 1.0)
            // Arguments mirror the labelled values B = 0.20, I = 0.50, l = 0.10 and a 90° angle in
            // radians.
            val force = MagneticLessonModel.conductorForce(0.2, 0.5, 0.1, Math.PI / 2)
            painter.text("Bei 90°", 200.0, 307.0, 14.0)
            // The force is multiplied by 1000 to match the mN unit shown in the chip.
            painter.mathChip("F = ${drawing.number(force * 1000, 0)} unit(mN)", 200.0, 340.0, 250.0, StageColors.lime, 1.0)
            painter.text("Parallel zu B", 135.0, 389.0, 15.0)
            painter.mathText("F = 0", 285.0, 389.0, 18.0, StageColors.nightInk, Anchor.CENTER, 1.0)
        }

        private fun direction() {
            drawing.arrow(90.0, 235.0, 310.0, 235.0, StageColors.amber, 4.0)
            drawing.arrow(200.0, 305.0, 200.0, 100.0, StageColors.lime, 4.0)
            painter.text("I →", 325.0, 267.0, 20.0, color = StageColors.amber)
            painter.text("B ↑", 231.0, 91.0, 20.0, color = StageColors.lime)
            painter.fill(painter.circle(200.0, 235.0, 25.0), StageColors.night)
            painter.stroke(painter.circle(200.0, 235.0, 25.0), StageColors.proton, 3.0)
            painter.fill(painter.circle(200.0, 235.0, 7.0), StageColors.proton)
            painter.text("F heraus ·", 200.0, 352.0, 22.0, color = StageColors.proton)
            painter.text("Nur I umkehren: F hinein ×", 200.0, 392.0, 14.0)
        }

        private fun induction() {
            painter.text("Fluss ändert sich", 200.0, 58.0, 17.0, color = StageColors.lime)
            // Upper case: an arrow from the magnet toward the coil marks motion. The lower case
            // has no arrow, for a resting magnet.
            drawing.magnet(55.0, 105.0, 95.0)
            drawing.arrow(166.0, 123.0, 216.0, 123.0, StageColors.lime)
            for (i in 0 until 5) {
                painter.stroke(painter.ellipse(245.0 + i * 12.0, 82.0, 24.0, 86.0), StageColors.copper, 2.0)
            }
            painter.text("Induktionsspannung", 200.0, 197.0, 16.0, color = StageColors.amber)

            drawing.magnet(55.0, 260.0, 95.0)
            for (i in 0 until 5) {
                painter.stroke(painter.ellipse(245.0 + i * 12.0, 238.0, 24.0, 86.0), StageColors.copper, 2.0)
            }
            painter.text("Ruhend, Feld konstant", 200.0, 232.0, 15.0)
            drawing.badge("Keine Induktionsspannung", 365.0, width = 300.0)
        }
    }

    override fun draw(
        p: StagePainter,
        stage: LessonStage,
        progress: Double,
        time: Double,
        intro: Double,
    ) {
        val drawing = Renderer(FoundationStageDrawing(p))
        // Scenes are not exclusive. Every index whose weight exceeds 0.003 is drawn, so
        // neighbouring scenes can overlap during a transition, each at its own weight.
        for (index in 0 until 11) {
            val scene = StagePainter.scene(progress, index)
            if (scene > 0.003) {
                // Fade each scene in on top of the current opacity, then restore it
                val opacity = p.opacity
                // Multiplies rather than replaces: an outer opacity of 0.8 and a scene weight of
                // 0.5 give 0.4.
                p.opacity = scene * opacity
                // The finally block restores opacity even if a scene throws, so later scenes and
                // the caller do not inherit the reduced value.
                try {
                    drawing.draw(index)
                } finally {
                    p.opacity = opacity
                }
            }
        }
    }

    /**
     * Always true, since the force scene renders text through mathText and mathChip.
     */
    override val needsFormulas: Boolean
        get() = true

    /**
     * Dash pattern of 4 units drawn and 4 units skipped, used for the cut line in the split scene.
     */
    private val DASHED_44 = floatArrayOf(4f, 4f)
    private val WIRES = listOf(105.0 to true, 295.0 to false)
}

/**
 * Exposes the singleton under the StageDrawing interface type.
 */
val magnetismStage: StageDrawing = MagnetismStage
