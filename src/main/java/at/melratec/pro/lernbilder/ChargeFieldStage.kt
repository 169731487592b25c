/*
 * Draws an animated lesson on charge and electric field, split into eleven scenes, onto a
 * StagePainter. For each scene, draw asks StagePainter.scene for a blend weight derived from
 * progress and skips scenes whose weight is negligible. It renders each remaining scene through a
 * new Renderer while the painter's opacity is temporarily scaled by that weight. Renderer maps
 * scene indices to drawing methods built on FoundationStageDrawing helpers for charges, arrows and
 * badges. Two scenes compute their displayed numbers through ChargeFieldLessonModel; the others
 * show fixed labels.
 */
@file:JvmName("ChargeFieldStageKt")

package at.melratec.pro.lernbilder

import kotlin.math.cos
import kotlin.math.sin

object ChargeFieldStage : StageDrawing {
    /**
     * Always true; the scenes draw math text and formula chips.
     */
    override val needsFormulas: Boolean get() = true
    override fun draw(p: StagePainter, stage: LessonStage, progress: Double, time: Double, intro: Double) {
        val d = FoundationStageDrawing(p)
        // All 11 scene indices are checked on every call, and each one above the threshold is
        // drawn, so more than one scene can be painted over another.
        for (scene in 0 until 11) {
            val opacity = StagePainter.scene(progress, scene)
            // The negated comparison also skips a NaN weight, because NaN > 0.003 is false.
            if (!(opacity > 0.003)) continue
            // Fade the scene by its blend weight, then restore the painter's opacity.
            val previous = p.opacity
            // Multiplying keeps any outer fade: an outer opacity of 0.8 and a weight of 0.5 draw
            // the scene at 0.4.
            p.opacity = opacity * previous
            try {
                Renderer(d).draw(scene)
            } finally {
                p.opacity = previous
            }
        }
    }

    /**
     * Renderer keeps no state beyond d, and p is read through d on each access.
     */
    private class Renderer(val d: FoundationStageDrawing) {
        val p: StagePainter get() = d.p

        /**
         * Indices 0–9 map to named scenes; 10 and any other value fall through to the summary
         * scene.
         */
        fun draw(index: Int) = when (index) {
            0 -> transfer()
            1 -> conductor()
            2 -> coulomb()
            3 -> testCharge(false)
            4 -> testCharge(true)
            5 -> lines()
            6 -> superposition()
            7 -> potential()
            8 -> plates()
            9 -> quantities()
            else -> {
                d.charge(135.0, 115.0, true)
                d.arrow(165.0, 115.0, 235.0, 115.0)
                d.charge(265.0, 115.0, false)
                p.mathChip("F = q E", 200.0, 185.0, 260.0, StageColors.lime, 1.0)
                p.mathChip("W = q U", 200.0, 245.0, 260.0, StageColors.lime, 1.0)
            }
        }

        fun transfer() {
            p.stroke(p.rect(55.0, 100.0, 110.0, 170.0, 18.0), StageColors.alpha(StageColors.nightInk, 0.4), 2.0)
            p.stroke(p.rect(235.0, 100.0, 110.0, 170.0, 18.0), StageColors.alpha(StageColors.nightInk, 0.4), 2.0)
            // Both boxes start with two positives and one negative, so the left box nets +e; the
            // next line adds two negatives to the right box, giving it −e, and the arrow marks the
            // moved electron.
            listOf(85.0, 265.0).forEach { x -> d.charge(x, 140.0, true); d.charge(x + 45.0, 140.0, false); d.charge(x, 205.0, true) }
            d.charge(310.0, 205.0, false); d.charge(310.0, 245.0, false, 12.0)
            d.arrow(155.0, 205.0, 238.0, 245.0, StageColors.electron, 2.0)
            p.text("Elektron übertragen", 200.0, 79.0, 15.0); p.text("+e", 110.0, 300.0, 22.0, color = StageColors.proton); p.text("\u2212e", 290.0, 300.0, 22.0, color = StageColors.electron)
            d.badge("Gesamtladung: 0", 355.0, width = 210.0)
        }

        fun conductor() {
            d.charge(55.0, 185.0, true, 25.0)
            p.fill(p.rect(115.0, 100.0, 230.0, 175.0, 22.0), StageColors.alpha(StageColors.copper, 0.12))
            p.stroke(p.rect(115.0, 100.0, 230.0, 175.0, 22.0), StageColors.copper, 2.0)
            listOf(135.0, 185.0, 235.0).forEach { y -> d.charge(145.0, y, false); d.charge(315.0, y, true) }
            d.arrow(265.0, 185.0, 190.0, 185.0, StageColors.electron)
            p.text("Metall, isoliert", 230.0, 82.0, 16.0); p.text("Ladungstrennung ohne Berührung", 200.0, 315.0, 14.0)
            d.badge("Metall bleibt neutral", 357.0, width = 255.0)
        }

        fun coulomb() {
            p.text("Gleiche Punktladungen", 200.0, 65.0, 17.0)
            // Each triple is (y, separation, arrow length): 80 px apart gives 54 px arrows, and
            // 160 px gives 13.5 px, which is 54 × 0.25 and matches pointChargeForceRatio(2).
            listOf(Triple(150.0, 80.0, 54.0), Triple(260.0, 160.0, 13.5)).forEach { (y, r, len) ->
                d.charge(200.0 - r / 2.0, y, true); d.charge(200.0 + r / 2.0, y, true)
                d.arrow(200.0 - r / 2.0 - 20.0, y, 200.0 - r / 2.0 - 20.0 - len, y, StageColors.proton)
                d.arrow(200.0 + r / 2.0 + 20.0, y, 200.0 + r / 2.0 + 20.0 + len, y, StageColors.proton)
                p.stroke(p.line(200.0 - r / 2.0, y + 31.0, 200.0 + r / 2.0, y + 31.0), StageColors.alpha(StageColors.nightInk, 0.5), 1.5)
                // The label is picked by row height: the row at y 150 reads "Abstand r" and the
                // row at y 260 reads "Abstand 2r".
                p.text(if (y < 200.0) "Abstand r" else "Abstand 2r", 200.0, y + 50.0, 14.0)
            }
            d.badge("2r \u2192 ein Viertel der Kraft", 365.0, width = 290.0)
        }

        fun testCharge(negative: Boolean) {
            p.text("Äußeres Feld nach rechts", 200.0, 43.0, 14.0, color = StageColors.lime)
            p.mathText("E = 500 unit(N / C)", 200.0, 78.0, 17.0, StageColors.lime, Anchor.CENTER, 1.0)
            listOf(120.0, 175.0, 230.0).forEach { y -> d.arrow(65.0, y, 335.0, y, StageColors.alpha(StageColors.lime, 0.4), 2.0) }
            d.charge(200.0, 175.0, !negative, 24.0)
            // The force arrow points right (to 285) for the positive charge, along the drawn
            // field, and left (to 115) for the negative one.
            val endX = if (negative) 115.0 else 285.0
            d.arrow(200.0, 290.0, endX, 290.0, if (negative) StageColors.electron else StageColors.proton, 4.0)
            p.mathText(if (negative) "q = \u22122 unit(\u00b5C)" else "q = +2 unit(\u00b5C)", 200.0, 265.0, 17.0, StageColors.nightInk, Anchor.CENTER, 1.0)
            // The values equal exampleCharge and exampleField: ±2e-6 × 500 = ±1e-3 N, scaled by
            // 1e3 to ±1 in mN before d.number formats it with 0 as its second argument.
            val force = ChargeFieldLessonModel.force(if (negative) -2e-6 else 2e-6, 500.0)
            p.mathChip("F = ${d.number(force * 1e3, 0)} unit(mN)", 200.0, 352.0, 220.0, StageColors.lime, 1.0)
        }

        fun lines() {
            listOf(110.0 to true, 290.0 to false).forEach { (x, positive) ->
                p.stroke(p.rect(x - 85.0, 96.0, 170.0, 189.0, 12.0), StageColors.alpha(StageColors.nightInk, 0.2), 1.0)
                d.charge(x, 190.0, positive, 23.0)
                // Eight rays at 45° steps; the triple holds the point at radius 36 and the point
                // at radius 78, and swapping them makes arrows point outward for positive charges
                // and inward for negative ones.
                repeat(8) { i ->
                    val a = i * Math.PI / 4.0
                    val inner = Triple(x + cos(a) * 36.0, 190.0 + sin(a) * 36.0, x + cos(a) * 78.0 to 190.0 + sin(a) * 78.0)
                    if (positive) d.arrow(inner.first, inner.second, inner.third.first, inner.third.second, StageColors.proton, 2.0)
                    else d.arrow(inner.third.first, inner.third.second, inner.first, inner.second, StageColors.electron, 2.0)
                }
            }
            p.text("Einzelne positive Ladung", 110.0, 80.0, 12.0); p.text("Einzelne negative Ladung", 290.0, 80.0, 12.0)
            d.badge("Feldlinien \u2260 Teilchenbahnen", 345.0, width = 305.0)
        }

        fun superposition() {
            // Both rows put a positive charge on the left; the top row has a positive on the
            // right, the bottom row a negative.
            listOf(130.0 to true, 260.0 to false).forEach { (y, positive) ->
                d.charge(65.0, y, true); d.charge(335.0, y, positive); p.fill(p.circle(200.0, y, 4.0), StageColors.nightInk)
                d.arrow(200.0, y - 20.0, 260.0, y - 20.0, StageColors.proton)
                // The second arrow points left for two like charges, cancelling the first and
                // giving E = 0, and right for the opposite pair, adding to it.
                d.arrow(200.0, y + 20.0, if (positive) 140.0 else 260.0, y + 20.0, StageColors.electron)
                p.text("Mitte", 135.0, y + 54.0, 15.0, color = StageColors.lime)
                if (positive) p.mathText("E = 0", 240.0, y + 54.0, 17.0, StageColors.lime, Anchor.CENTER, 1.0) else { p.mathText("E", 222.0, y + 54.0, 17.0, StageColors.lime, Anchor.CENTER, 1.0); p.text("\u2192", 258.0, y + 54.0, 20.0, color = StageColors.lime) }
            }
            d.badge("Feldpfeile addieren", 365.0, width = 235.0)
        }

        fun potential() {
            p.stroke(p.line(80.0, 130.0, 175.0, 130.0), StageColors.proton, 3.0); p.stroke(p.line(225.0, 260.0, 320.0, 260.0), StageColors.electron, 3.0)
            p.text("A", 125.0, 73.0, 15.0, color = StageColors.proton); p.mathText("\u03c6 = 6 unit(V)", 125.0, 101.0, 17.0, StageColors.proton, Anchor.CENTER, 1.0)
            p.text("B", 275.0, 284.0, 15.0, color = StageColors.electron); p.mathText("\u03c6 = 0 unit(V)", 275.0, 311.0, 17.0, StageColors.electron, Anchor.CENTER, 1.0)
            // The charge sits on line A and its arrow runs down to line B.
            d.charge(125.0, 130.0, true); d.arrow(151.0, 149.0, 250.0, 245.0, StageColors.lime); p.mathText("q = +2 unit(\u00b5C)", 250.0, 150.0, 16.0, StageColors.nightInk, Anchor.CENTER, 1.0)
            // The fixed label agrees with fieldWork: 2 µC × (6 V − 0 V) = 12 µJ.
            p.text("Feldarbeit A \u2192 B", 200.0, 350.0, 15.0); p.mathText("+12 unit(\u00b5J)", 200.0, 377.0, 20.0, StageColors.lime, Anchor.CENTER, 1.0)
            p.text("Potentialbild, keine reale Höhe", 200.0, 407.0, 12.0)
        }

        fun plates() {
            p.text("Konstante Spannung", 200.0, 35.0, 14.0, color = StageColors.amber); p.mathText("U = 6 unit(V)", 200.0, 66.0, 18.0, StageColors.amber, Anchor.CENTER, 1.0)
            // Each pair is (y, plate gap in px); the 90 px gap is labelled 2 cm and the 45 px gap
            // 1 cm.
            listOf(150.0 to 90.0, 280.0 to 45.0).forEach { (y, sep) ->
                val left = 200.0 - sep / 2.0; val right = 200.0 + sep / 2.0
                p.stroke(p.line(left, y - 37.0, left, y + 37.0), StageColors.proton, 5.0); p.stroke(p.line(right, y - 37.0, right, y + 37.0), StageColors.electron, 5.0)
                listOf(-20.0, 0.0, 20.0).forEach { offset -> d.arrow(left + 6.0, y + offset, right - 6.0, y + offset, StageColors.lime, 1.7) }
                // Exact equality works here because sep comes straight from the 90.0 literal in
                // the list.
                val distance = if (sep == 90.0) 0.02 else 0.01
                // With 6 V, a gap of 0.02 m gives 300 V/m and 0.01 m gives 600 V/m, so halving the
                // gap doubles the field.
                val field = ChargeFieldLessonModel.uniformField(6.0, distance)
                p.mathText(if (sep == 90.0) "d = 2 unit(cm)" else "d = 1 unit(cm)", 95.0, y, 14.0, StageColors.nightInk, Anchor.CENTER, 1.0)
                p.mathText("${d.number(field, 0)} unit(V / m)", 315.0, y, 16.0, StageColors.lime, Anchor.CENTER, 1.0)
            }
            p.text("Homogenes Feld \u00b7 Rand vernachlässigt", 200.0, 365.0, 13.0)
        }

        /**
         * Four rows spaced 72 px from y 90 (90, 162, 234, 306), each showing a symbol, its meaning
         * and its unit as unit() math text.
         */
        fun quantities() = listOf(Triple("q", "Ladung", "C"), Triple("I", "Ladung / Zeit", "A"), Triple("U", "Energie / Ladung", "V"), Triple("E", "Kraft / Ladung", "N/C")).forEachIndexed { index, (symbol, meaning, quantity) ->
            val y = 90.0 + index * 72.0; p.fill(p.rect(55.0, y - 22.0, 290.0, 48.0, 12.0), StageColors.nightRaised)
            p.text(symbol, 83.0, y, 23.0, color = StageColors.lime); p.text(meaning, 200.0, y, 15.0); p.mathText("unit($quantity)", 320.0, y, 15.0, StageColors.amber, Anchor.CENTER, 1.0)
        }
    }
}

val chargeFieldStage: StageDrawing = ChargeFieldStage
