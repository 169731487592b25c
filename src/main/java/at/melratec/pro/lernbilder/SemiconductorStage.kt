/*
 * Draws an eleven-scene lesson on semiconductors and diodes, cross-fading between scenes as
 * progress moves. For each call, draw wraps the painter in a FoundationStageDrawing inside a
 * Renderer. It then asks StagePainter.scene for every scene's weight and skips scenes that are
 * almost invisible. For the rest, it scales the painter's opacity by the weight before
 * Renderer.draw dispatches by index. Every scene uses fixed coordinates. The resistor and LED
 * scenes take their printed numbers from DiodeLessonModel.
 */
package at.melratec.pro.lernbilder

import kotlin.math.exp

object SemiconductorStage : StageDrawing {
    /**
     * Each pair is a panel centre x and whether the panel is n-type, so doping() draws n at x 110
     * and p at x 290.
     */
    private val DOPING = listOf(110.0 to true, 290.0 to false)

    /**
     * led() and models() draw formula text through mathText and mathChip.
     */
    override val needsFormulas = true

    /**
     * Scene methods mix raw painter calls through p with the helper's arrow, charge, diode, badge
     * and axes shapes.
     */
    private class Renderer(val d: FoundationStageDrawing) {
        /**
         * This reads d.p again on each access instead of keeping a copy.
         */
        val p: StagePainter get() = d.p

        /**
         * Energy diagram: the conduction band box starts at y 105 and the valence band box at y
         * 250. The gap arrow at x 145 links an electron above to a hollow hole circle below.
         */
        fun bands() {
            d.arrow(55.0, 310.0, 55.0, 80.0, StageColors.alpha(StageColors.nightInk, 0.6), 1.5)
            p.text("Energie", 72.0, 65.0, 15.0, anchor = Anchor.LEADING)
            p.fill(p.rect(110.0, 105.0, 230.0, 48.0, 8.0), StageColors.alpha(StageColors.electron, 0.18))
            p.fill(p.rect(110.0, 250.0, 230.0, 48.0, 8.0), StageColors.alpha(StageColors.proton, 0.14))
            p.text("Leitungsband", 225.0, 129.0, 17.0, color = StageColors.electron)
            p.text("Valenzband", 225.0, 275.0, 17.0)
            d.arrow(145.0, 235.0, 145.0, 173.0, StageColors.amber, 3.0)
            p.text("Energielücke", 255.0, 201.0, 16.0, color = StageColors.amber)
            p.electron(145.0, 129.0, size = 1.7)
            p.stroke(p.circle(145.0, 275.0, 9.0), StageColors.proton, 2.0)
            p.text("Elektron + Loch", 200.0, 345.0, 20.0)
            p.text("Energieschema, kein räumlicher Abstand", 200.0, 386.0, 12.0)
        }

        /**
         * Two rows of six atoms at x = 70 + i·52, giving 70 to 330. The empty site moves from
         * index 4 to index 3 between rows, so the hole moves left while an electron moves right.
         */
        fun hole() {
            p.text("Elektron nach rechts", 200.0, 71.0, 18.0, color = StageColors.electron)
            for (lattice in 0..1) {
                val y = 150.0 + lattice * 135.0
                p.stroke(p.line(55.0, y, 345.0, y), StageColors.alpha(StageColors.nightInk, 0.3), 2.0)
                // Index 4 lies at x 278 and index 3 at x 226. The two arrows below span exactly
                // these positions, in opposite directions.
                val holeIndex = if (lattice == 0) 4 else 3
                for (atomIndex in 0..5) {
                    val x = 70.0 + atomIndex * 52.0
                    p.stroke(p.circle(x, y, 15.0), StageColors.alpha(StageColors.nightInk, 0.4), 1.5)
                    if (atomIndex != holeIndex) p.electron(x, y, size = 1.8)
                    else {
                        p.stroke(p.circle(x, y, 10.0), StageColors.proton, 2.0)
                        p.text("Loch", x, y + 34, 13.0, color = StageColors.proton)
                    }
                }
            }
            d.arrow(226.0, 119.0, 278.0, 119.0, StageColors.electron)
            d.arrow(278.0, 242.0, 226.0, 242.0, StageColors.proton)
            p.text("Loch nach links", 200.0, 360.0, 18.0, color = StageColors.proton)
            p.text("Die Atomkerne bleiben an ihrem Platz", 200.0, 397.0, 12.0)
        }

        /**
         * Each panel shows the fixed ion charge at y 155 and the mobile majority carrier at y 232.
         * An n panel gets an electron; a p panel gets an outlined circle with a plus.
         */
        fun doping() {
            for ((x, n) in DOPING) {
                p.fill(p.rect(x - 75.0, 110.0, 150.0, 175.0, 16.0), StageColors.nightRaised)
                p.text(if (n) "n" else "p", x, 74.0, 30.0,
                    color = if (n) StageColors.electron else StageColors.proton)
                d.charge(x, 155.0, n, 17.0)
                p.text("ortsfest", x, 188.0, 13.0)
                if (n) p.electron(x, 232.0, size = 2.3) else {
                    p.stroke(p.circle(x, 232.0, 11.0), StageColors.proton, 2.0)
                    p.text("+", x, 232.0, 15.0, color = StageColors.proton)
                }
                p.text(if (n) "Elektron" else "Loch", x, 266.0, 14.0)
                p.text("neutral gesamt", x, 315.0, 14.0)
            }
            d.badge("n / p: Mehrheitsträger", 373.0, width = 275.0)
        }

        /**
         * The grey depletion strip runs from x 159 to 241, straddling the p/n boundary at x 200.
         * Negative charges sit on the p side at x 180 and positive charges on the n side at x 220.
         */
        fun junction() {
            p.fill(p.rect(55.0, 95.0, 145.0, 185.0, 8.0), StageColors.alpha(StageColors.proton, 0.1))
            p.fill(p.rect(200.0, 95.0, 145.0, 185.0, 8.0), StageColors.alpha(StageColors.electron, 0.1))
            p.text("p", 110.0, 70.0, 25.0, color = StageColors.proton)
            p.text("n", 290.0, 70.0, 25.0, color = StageColors.electron)
            p.fill(p.rect(159.0, 95.0, 82.0, 185.0), StageColors.alpha(StageColors.nightInk, 0.08))
            for (y in doubleArrayOf(130.0, 185.0, 240.0)) {
                d.charge(180.0, y, false, 13.0)
                d.charge(220.0, y, true, 13.0)
            }
            // The arrow runs from x 260 to 140, from the n side to the p side, matching the label.
            d.arrow(260.0, 315.0, 140.0, 315.0, StageColors.lime, 3.0)
            p.text("Inneres Feld: n → p", 200.0, 344.0, 16.0, color = StageColors.lime)
            p.text("Feste Ionen in der Grenzschicht", 200.0, 33.0, 14.0)
            d.badge("Gleichgewicht: Nettostrom 0", 390.0, width = 320.0)
        }

        fun forward() {
            p.text("U_AK > 0", 200.0, 77.0, 25.0, color = StageColors.amber)
            d.diode(200.0, 205.0)
            p.text("+", 105.0, 205.0, 31.0, color = StageColors.proton)
            p.text("−", 295.0, 205.0, 31.0, color = StageColors.electron)
            d.arrow(145.0, 135.0, 255.0, 135.0, StageColors.lime, 3.0)
            p.text("technisch I: A → K", 200.0, 300.0, 18.0, color = StageColors.lime)
            d.badge("Anode positiver", 365.0, width = 250.0)
        }

        /**
         * This mirrors forward(): the polarity signs swap, and a thin, short, leftward arrow
         * stands for the small reverse current.
         */
        fun reverse() {
            p.text("U_AK < 0", 200.0, 77.0, 25.0, color = StageColors.amber)
            d.diode(200.0, 205.0)
            p.text("−", 105.0, 205.0, 31.0, color = StageColors.electron)
            p.text("+", 295.0, 205.0, 31.0, color = StageColors.proton)
            d.arrow(225.0, 135.0, 175.0, 135.0, StageColors.electron, 1.5)
            p.text("kleiner realer Sperrstrom", 200.0, 300.0, 16.0, color = StageColors.electron)
            d.badge("Sperrspannung begrenzt", 365.0, width = 280.0)
            p.text("Pfeil schematisch, kein Strommaßstab", 200.0, 398.0, 12.0)
        }

        /**
         * Both curves use the same normalised exponential and differ only in horizontal span, 275
         * versus 230. The electron-coloured curve therefore rises earlier, showing that the knee
         * depends on the diode.
         */
        fun characteristic() {
            d.axes(60.0, 305.0, 285.0, 210.0, "U_F", "I_F")
            // Exponential forward characteristic, sampled in 80 segments
            val limeCurve = d.p.path()
            for (step in 0..80) {
                // t runs from 0 to 1 in steps of 1/80, so 81 points form 80 segments.
                val t = 0.0 + step * 1.0 / 80.0
                val x = (60.0 + 275.0 * t).toFloat()
                // y = 305 − 190·(e^{3t}−1)/(e^3−1) pins t=0 to the axis origin at y 305 and t=1 to
                // y 115. At t=0.5 the ratio is about 3.48/19.09 ≈ 0.182, so y ≈ 270.
                val y = (305.0 - (exp(t * 3.0) - 1.0) * 190.0 / (exp(3.0) - 1.0)).toFloat()
                // Only the first point starts the path; every later point extends it.
                if (step == 0) limeCurve.moveTo(x, y) else limeCurve.lineTo(x, y)
            }
            d.p.stroke(limeCurve, StageColors.lime, 2.7)
            val electronCurve = d.p.path()
            for (step in 0..80) {
                val t = 0.0 + step * 1.0 / 80.0
                val x = (60.0 + 230.0 * t).toFloat()
                val y = (305.0 - (exp(t * 3.0) - 1.0) * 190.0 / (exp(3.0) - 1.0)).toFloat()
                if (step == 0) electronCurve.moveTo(x, y) else electronCurve.lineTo(x, y)
            }
            d.p.stroke(electronCurve, StageColors.electron, 2.7)
            p.text("Typ und Temperatur zählen", 200.0, 55.0, 17.0)
            p.text("keine universelle 0,7-V-Kante", 200.0, 350.0, 16.0, color = StageColors.amber)
            p.text("Qualitative Kennlinien, keine Messkurven", 200.0, 391.0, 12.0)
        }

        /**
         * Series loop: source at x 50, 1 kΩ resistor, then the diode. The 4.3 V and 0.7 V labels
         * add up to the 5 V headline.
         */
        fun resistor() {
            p.stroke(p.line(50.0, 229.0, 50.0, 185.0, 95.0, 185.0), StageColors.copper, 3.0)
            p.stroke(p.line(320.0, 185.0, 350.0, 185.0, 350.0, 285.0, 50.0, 285.0, 50.0, 271.0), StageColors.copper, 3.0)
            p.stroke(p.circle(50.0, 250.0, 21.0), StageColors.amber, 2.0)
            p.text("+", 50.0, 242.0, 17.0, color = StageColors.proton)
            p.text("−", 50.0, 260.0, 17.0, color = StageColors.electron)
            p.text("5 V", 50.0, 309.0, 14.0, color = StageColors.amber)
            d.resistor(140.0, 185.0, "1 kΩ")
            p.stroke(p.line(185.0, 185.0, 220.0, 185.0), StageColors.copper, 3.0)
            d.diode(270.0, 185.0)
            p.text("5 V insgesamt", 200.0, 62.0, 23.0, color = StageColors.amber)
            p.text("4,3 V", 140.0, 245.0, 20.0, color = StageColors.lime)
            p.text("0,7 V*", 280.0, 245.0, 20.0, color = StageColors.amber)
            // The arguments match the drawn labels: 5 V source, 0.7 V assumed diode drop and 1000
            // Ω.
            val current = DiodeLessonModel.assumedForwardCurrent(5.0, 0.7, 1000.0)
            // The result is multiplied by 1000 and printed with one decimal before "mA", so it is
            // read as amperes.
            d.badge("I ≈ ${d.number(current * 1000.0, 1)} mA", 318.0, width = 220.0)
            p.text("* angenommener Abfall am Arbeitspunkt", 200.0, 365.0, 12.0)
            p.text("Keine universelle Diodenspannung", 200.0, 391.0, 13.0)
        }

        fun led() {
            p.text("Vorgegebener LED-Arbeitspunkt", 200.0, 59.0, 16.0)
            d.diode(200.0, 190.0, led = true)
            p.mathText("2,0 unit(V)", 125.0, 275.0, 21.0, StageColors.amber, Anchor.CENTER, 1.0)
            p.text("bei", 200.0, 275.0, 15.0, color = StageColors.amber)
            p.mathText("5 unit(mA)", 275.0, 275.0, 21.0, StageColors.amber, Anchor.CENTER, 1.0)
            // The arguments mirror the labels: 5 V source, 2.0 V LED drop and 5 mA written as
            // 0.005 A. The resistance is shown rounded to whole ohms.
            val resistance = DiodeLessonModel.resistance(5.0, 2.0, 0.005)
            p.text("Quelle", 200.0, 306.0, 14.0)
            p.mathText("5 unit(V)", 200.0, 330.0, 18.0, StageColors.amber, Anchor.CENTER, 1.0)
            p.mathChip("R ≈ ${d.number(resistance, 0)} unit(Ω)", 200.0, 371.0, 260.0, StageColors.lime, 1.0)
            p.text("Rechenbeispiel mit gegebenem U_F", 200.0, 407.0, 13.0)
        }

        /**
         * Three stacked cards (ideal, constant drop, real part) share the same 330-wide card shape
         * at y 45, 187 and 286.
         */
        fun models() {
            p.fill(p.rect(35.0, 45.0, 330.0, 125.0, 13.0), StageColors.nightRaised)
            p.text("Ideal", 200.0, 69.0, 20.0, color = StageColors.lime)
            p.text("vorwärts", 112.0, 109.0, 15.0)
            p.mathText("U = 0", 282.0, 109.0, 19.0, StageColors.nightInk, Anchor.CENTER, 1.0)
            p.text("rückwärts", 112.0, 145.0, 15.0)
            p.mathText("I = 0", 282.0, 145.0, 19.0, StageColors.nightInk, Anchor.CENTER, 1.0)
            p.fill(p.rect(35.0, 187.0, 330.0, 82.0, 13.0), StageColors.nightRaised)
            p.text("Konstanter Abfall", 200.0, 211.0, 20.0, color = StageColors.lime)
            p.mathText("U_{D}", 87.0, 244.0, 18.0, StageColors.nightInk, Anchor.CENTER, 1.0)
            p.text("ausdrücklich vorgeben", 231.0, 244.0, 15.0)
            p.fill(p.rect(35.0, 286.0, 330.0, 82.0, 13.0), StageColors.nightRaised)
            p.text("Reales Bauteil", 200.0, 310.0, 20.0, color = StageColors.lime)
            p.text("Kennlinie · Temperatur · Grenzen", 200.0, 343.0, 14.0)
            p.text("Drei Beschreibungen mit anderen Annahmen", 200.0, 398.0, 12.0)
        }

        /**
         * Indices 0 to 9 map to the scene methods. Any other index, which is 10 from the outer
         * loop, draws a closing diode with a badge.
         */
        fun draw(scene: Int) {
            when (scene) {
                0 -> bands()
                1 -> hole()
                2 -> doping()
                3 -> junction()
                4 -> forward()
                5 -> reverse()
                6 -> characteristic()
                7 -> resistor()
                8 -> led()
                9 -> models()
                else -> {
                    d.diode(200.0, 110.0)
                    d.badge("Kennlinie statt fester Schwelle", 197.0, width = 330.0)
                }
            }
        }
    }

    override fun draw(p: StagePainter, stage: LessonStage, progress: Double, time: Double, intro: Double) {
        val renderer = Renderer(FoundationStageDrawing(p))
        // This covers scenes 0 to 10 and must match the ten named branches plus the else branch in
        // Renderer.draw.
        for (scene in 0 until 11) {
            val alpha = StagePainter.scene(progress, scene)
            // The negated comparison also skips a NaN weight, because every comparison with NaN is
            // false.
            if (!(alpha > 0.003)) continue
            val previous = p.opacity
            // The opacity is multiplied rather than assigned, so a fade already set on the painter
            // still applies inside the scene.
            p.opacity *= alpha
            // The finally block restores opacity even when a scene throws, so one scene's fade
            // never carries into the next.
            try { renderer.draw(scene) } finally { p.opacity = previous }
        }
    }
}
