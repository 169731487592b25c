/*
 * Renders a ten-scene lesson on line voltage drop, conductor sizing, line heating and a simplified
 * fault loop, drawing each scene as a vector diagram through ACAnalysisDrawing and its
 * StagePainter. The object builds VoltageDropLesson models once, at initialization, and formats
 * their results into label strings, so drawing only places precomputed text and shapes. The public
 * draw walks all ten scene indices, weights each one with StagePainter.scene against progress, and
 * sends the visible ones to a per-scene private method under a scaled opacity. Indices 0 and 2
 * share the same circuit scene.
 */
@file:JvmName("VoltageDropStageKt")

package at.melratec.pro.lernbilder

import kotlin.math.sqrt

object VoltageDropStage : StageDrawing {
    /**
     * Model built with all default parameters; each variant in the arrays below differs from it by
     * exactly one named argument, so side-by-side rows compare a single changed quantity.
     */
    private val referenceLesson = VoltageDropLesson()
    private val dash44 = floatArrayOf(4f, 4f)
    private val dash33 = floatArrayOf(3f, 3f)
    private val copperHalf = StageColors.alpha(StageColors.copper, 0.5)
    private val barFill = StageColors.alpha(StageColors.electron, 0.75)

    /**
     * Evaluated once when the object initializes; the circuit scene reuses these strings on every
     * frame instead of formatting them again.
     */
    internal val receivingLabel = "${stageNumber(referenceLesson.receivingVoltage, 2)} V"
    internal val dropChip = "ΔU = ${stageNumber(referenceLesson.singlePhaseDrop, 2)} V"
    /**
     * Index-aligned with resistanceSize and resistanceValue: row 0 is the reference, row 1 only
     * sets length to 60 and row 2 only sets area to 3.
     */
    private val resistanceModels = arrayOf(
        referenceLesson,
        VoltageDropLesson(length = 60.0),
        VoltageDropLesson(area = 3.0)
    )
    internal val resistanceSize = Array(3) { i ->
        "${stageNumber(resistanceModels[i].length, 0)} m · " +
            "${stageNumber(resistanceModels[i].area, 1)} mm²"
    }
    internal val resistanceValue = Array(3) { i ->
        "eine Ader: ${stageNumber(resistanceModels[i].oneConductorResistance, 3)} Ω"
    }
    /**
     * Separate model for the three-phase scene; its supply of 400 matches the divisor used for the
     * percentage in threePhase.
     */
    private val threePhaseModel = VoltageDropLesson(
        length = 25.0,
        area = 2.5,
        current = 16.0,
        supply = 400.0
    )
    /**
     * 0.85 is the power factor that the three-phase scene prints as cos(φ) = 0,85.
     */
    internal val threePhaseDrop = threePhaseModel.threePhaseDrop(0.85)
    private val phaseNames = arrayOf("L1", "L2", "L3")
    private val phaseColors = intArrayOf(
        StageColors.proton,
        StageColors.lime,
        StageColors.electron
    )
    /**
     * Row 1 differs from the reference only by area 2.5; targetArea and targetValue are read by
     * the same index.
     */
    private val targetModels = arrayOf(
        referenceLesson,
        VoltageDropLesson(area = 2.5)
    )
    internal val targetArea = Array(2) { i ->
        "${stageNumber(targetModels[i].area, 1)} mm²"
    }
    internal val targetValue = Array(2) { i ->
        "${stageNumber(targetModels[i].singlePhaseDrop, 2)} V · " +
            "${stageNumber(targetModels[i].percentDrop, 2)} %"
    }

    private val sizingTitles = arrayOf("Mechanik", "Erwärmung", "Spannungsfall", "Schutz")
    private val sizingDetails = arrayOf(
        "Festigkeit und Bauart",
        "Strom, Verlegeart, Häufung",
        "konkretes Planungsziel",
        "Fehler und Abschaltbedingungen"
    )
    /**
     * Row 1 differs from the reference only by current 32; heatCurrent and heatLoss are read by
     * the same index.
     */
    private val heatModels = arrayOf(
        referenceLesson,
        VoltageDropLesson(current = 32.0)
    )
    internal val heatCurrent = Array(2) { i ->
        "${stageNumber(heatModels[i].current, 0)} A"
    }
    internal val heatLoss = Array(2) { i ->
        "${stageNumber(heatModels[i].lineLoss, 2)} W"
    }
    internal val loopLabel =
        "I_K ≈ ${stageNumber(VoltageDropLesson.prospectiveCurrent(230.0, 0.7), 0)} A"

    /**
     * The three-phase scene draws with mathText and mathChip.
     */
    override val needsFormulas = true

    override fun draw(
        p: StagePainter,
        stage: LessonStage,
        progress: Double,
        time: Double,
        intro: Double
    ) {
        val d = ACAnalysisDrawing(p)
        // Scenes are not exclusive: every index whose weight exceeds 0.003 in a frame is drawn, so
        // several scenes can overlap during a transition.
        repeat(10) { i ->
            val scene = StagePainter.scene(progress, i)
            if (scene > 0.003) {
                // Fade the scene in relative to the current opacity, then restore it
                val opacity = p.opacity
                // Multiplies rather than replaces, so a scene at weight 0.5 under an outer opacity
                // of 0.8 draws at 0.4.
                p.opacity = scene * opacity
                // The finally block restores the saved opacity even when a scene throws, so later
                // scenes and the caller do not keep the reduced value.
                try {
                    draw(d, i)
                } finally {
                    p.opacity = opacity
                }
            }
        }
    }

    private fun draw(d: ACAnalysisDrawing, index: Int) {
        when (index) {
            // Index 9 is the only value from repeat(10) not listed here, so it falls through to
            // the else summary.
            0, 2 -> single(d)
            1 -> resistance(d)
            3 -> phase(d)
            4 -> threePhase(d)
            5 -> target(d)
            6 -> sizing(d)
            7 -> heat(d)
            8 -> loop(d)
            else -> {
                d.title("Leitung und Schutz getrennt prüfen")
                d.chip("ΔU ≈ I · R · cos φ", 130.0)
                d.chip("PVerlust = I² · R", 195.0)
            }
        }
    }

    private fun single(d: ACAnalysisDrawing) = d.p.run {
        d.title("30 m hin und 30 m zurück")
        // Together with the following wire and resistor calls this traces a closed loop: the
        // outgoing conductor on top, the load on the right, the return conductor at the bottom,
        // and back to the source meter at x 40.
        d.wire(doubleArrayOf(40.0, 178.0, 40.0, 110.0, 115.0, 110.0))
        d.resistor(150.0, 110.0, label = "0,357 Ω")
        d.wire(doubleArrayOf(185.0, 110.0, 330.0, 110.0, 330.0, 160.0))
        d.resistor(330.0, 195.0, true, "")
        d.wire(doubleArrayOf(330.0, 230.0, 330.0, 280.0, 185.0, 280.0))
        d.resistor(150.0, 280.0, label = "0,357 Ω")
        d.wire(doubleArrayOf(115.0, 280.0, 40.0, 280.0, 40.0, 222.0))
        d.meter(40.0, 200.0, "~", radius = 22.0)
        d.arrow(225.0, 110.0, 55.0, 0.0, StageColors.amber)
        text("16 A", 260.0, 85.0, 16.0, color = StageColors.amber)
        text("230 V", 100.0, 200.0, 17.0, color = StageColors.amber)
        text(receivingLabel, 260.0, 200.0, 17.0, color = StageColors.electron)
        d.chip(dropChip, 339.0, 245.0)
        text("1,5 mm² Cu", 200.0, 371.0, 14.0)
        mathText("γ = 56", 100.0, 398.0, 16.0, StageColors.nightInk, Anchor.CENTER, 1.0)
        text("Laststrom vorgegeben", 267.0, 398.0, 13.0)
    }

    private fun resistance(d: ACAnalysisDrawing) = d.p.run {
        d.title("Länge und Querschnitt verändern R")
        repeat(3) { i ->
            val y = 113.0 + i * 103.0
            // Length is scaled so that 60 maps to 230 px; the row with length 60 draws a 230 px
            // bar.
            val width = resistanceModels[i].length / 60.0 * 230.0
            // The half-height grows with the square root of area, so the end circle of radius
            // height has an area proportional to A; an area of 3 gives about 10.4 px.
            val height = sqrt(resistanceModels[i].area) * 6.0
            fill(rect(65.0, y - height, width, 2.0 * height), copperHalf)
            fill(circle(65.0 + width, y, height), StageColors.copper)
            text(resistanceSize[i], 65.0, y - 27.0, 15.0, anchor = Anchor.LEADING)
            text(resistanceValue[i], 200.0, y + 31.0, 16.0, color = StageColors.amber)
        }
        text("Kupfer bei etwa 20 °C · Endfläche ∝ A", 200.0, 396.0, 12.0)
    }

    private fun phase(d: ACAnalysisDrawing) = d.p.run {
        d.title("Längs- und Queranteil unterscheiden")
        d.arrow(70.0, 225.0, 175.0, 0.0, StageColors.electron)
        d.arrow(245.0, 225.0, 48.0, 36.0, StageColors.copper)
        d.arrow(70.0, 225.0, 223.0, 36.0, StageColors.amber)
        stroke(line(245.0, 190.0, 293.0, 190.0, 293.0, 261.0), StageColors.nightMuted, 1.0, dash = dash44)
        text("U_Last", 160.0, 199.0, 19.0, color = StageColors.electron)
        text("U_Quelle", 169.0, 273.0, 17.0, color = StageColors.amber)
        text("I · R", 324.0, 254.0, 17.0, color = StageColors.copper)
        text("IR cos φ", 272.0, 166.0, 16.0, color = StageColors.lime)
        d.chip("ΔU_längs ≈ I · R · cos φ", 343.0, 325.0)
        text(
            "Strom nacheilend · ohne Reaktanz · Maßstab schematisch",
            200.0,
            388.0,
            11.0
        )
    }

    private fun threePhase(d: ACAnalysisDrawing) = d.p.run {
        d.title("Drehstrom: Außenleiterspannung")
        repeat(3) { i ->
            val y = 125.0 + i * 62.0
            text(phaseNames[i], 43.0, y, 16.0, color = phaseColors[i])
            d.wire(doubleArrayOf(65.0, y, 165.0, y))
            d.resistor(200.0, y, label = "")
            d.wire(doubleArrayOf(235.0, y, 320.0, y))
        }
        stroke(rect(320.0, 100.0, 50.0, 173.0, 12.0), StageColors.nightInk, 2.0)
        text("3~", 345.0, 185.0, 22.0)
        mathText("25 unit(m)", 105.0, 303.0, 16.0, StageColors.nightInk, Anchor.CENTER, 1.0)
        mathText("2,5 unit(mm)^2", 290.0, 303.0, 16.0, StageColors.nightInk, Anchor.CENTER, 1.0)
        mathText("16 unit(A)", 105.0, 334.0, 16.0, StageColors.nightInk, Anchor.CENTER, 1.0)
        mathText("cos(φ) = 0,85", 290.0, 334.0, 16.0, StageColors.nightInk, Anchor.CENTER, 1.0)
        mathChip("ΔU ≈ ${d.number(threePhaseDrop, 2)} unit(V)", 145.0, 373.0, 230.0, StageColors.lime, 1.0)
        // Uses the fixed 400 of threePhaseModel as the base; a drop of 8 V would print 2,00 %.
        mathText("${d.number(100.0 * threePhaseDrop / 400.0, 2)} unit(%)", 310.0, 373.0, 19.0, StageColors.lime, Anchor.CENTER, 1.0)
        text("Symmetrische Last · Leitungsreaktanz vernachlässigt", 200.0, 408.0, 11.0)
    }

    private fun target(d: ACAnalysisDrawing) = d.p.run {
        d.title("Vergleich mit angenommenem Ziel 3 %")
        // The marker is 3 % of the reference supply; with a supply of 230 it is 6.9 V and sits at
        // 70 + 6.9 / 12 · 250 ≈ 213.8 px.
        val limit = referenceLesson.supply * 0.03
        repeat(2) { i ->
            val y = 132.0 + i * 126.0
            // 12 V spans the full 250 px track, so a 6 V drop fills 125 px; drops above 12 V run
            // past the grey track.
            val width = targetModels[i].singlePhaseDrop / 12.0 * 250.0
            text(targetArea[i], 70.0, y - 33.0, 19.0, anchor = Anchor.LEADING)
            fill(rect(70.0, y, 250.0, 22.0, 4.0), StageColors.nightRaised)
            fill(rect(70.0, y, width, 22.0, 4.0), barFill)
            val limitX = 70.0 + limit / 12.0 * 250.0
            stroke(line(limitX, y - 12.0, limitX, y + 35.0), StageColors.amber, 2.0, dash = dash33)
            text(targetValue[i], 200.0, y + 55.0, 17.0)
        }
        text("3 % von 230 V = 6,90 V (Markierung)", 200.0, 353.0, 14.0, color = StageColors.amber)
        text("Keine vollständige Leitungs- oder Schutzfreigabe", 200.0, 391.0, 13.0)
    }

    private fun sizing(d: ACAnalysisDrawing) = d.p.run {
        d.title("Querschnitt: alle Anforderungen zählen")
        // The four cards are 60 px tall and placed 76 px apart, which leaves a 16 px gap between
        // them.
        repeat(4) { i ->
            val y = 87.0 + i * 76.0
            fill(rect(35.0, y, 330.0, 60.0, 12.0), StageColors.nightRaised)
            text(sizingTitles[i], 112.0, y + 21.0, 17.0, color = StageColors.amber)
            text(sizingDetails[i], 200.0, y + 44.0, 14.0)
        }
        text("Weitere Anforderungen der Anlage berücksichtigen", 200.0, 403.0, 12.0)
    }

    private fun heat(d: ACAnalysisDrawing) = d.p.run {
        d.title("Doppelter Strom → vierfache Verlustleistung")
        repeat(2) { i ->
            val y = 130.0 + i * 130.0
            text(heatCurrent[i], 65.0, y - 31.0, 22.0, color = StageColors.amber, anchor = Anchor.LEADING)
            // 800 W maps to the 260 px width; for example, 200 W gives a 65 px bar.
            fill(rect(65.0, y, heatModels[i].lineLoss / 800.0 * 260.0, 30.0, 5.0), StageColors.copper)
            text(heatLoss[i], 200.0, y + 58.0, 22.0, color = StageColors.copper)
        }
        text("R konstant 0,7143 Ω · kein zulässiger Dauerstrom", 200.0, 384.0, 12.0)
    }

    private fun loop(d: ACAnalysisDrawing) = d.p.run {
        d.title("Vereinfachte Fehlerschleife")
        d.wire(doubleArrayOf(65.0, 182.0, 65.0, 125.0, 145.0, 125.0))
        d.resistor(180.0, 125.0, label = "Zs = 0,7 Ω")
        d.wire(doubleArrayOf(215.0, 125.0, 320.0, 125.0, 320.0, 275.0, 65.0, 275.0, 65.0, 226.0))
        d.meter(65.0, 204.0, "~", radius = 22.0)
        text("230 V", 118.0, 205.0, 18.0, color = StageColors.amber)
        text("Fehler", 320.0, 306.0, 15.0, color = StageColors.copper)
        text(loopLabel, 220.0, 205.0, 23.0, color = StageColors.copper)
        text("B16: magnetischer Bereich typ. 48–80 A", 200.0, 350.0, 14.0)
        text("Kennlinie + Abschaltzeit + Randbedingungen prüfen", 200.0, 389.0, 12.0)
    }
}

/**
 * Exposes the singleton through the StageDrawing type.
 */
val voltageDropStage: StageDrawing = VoltageDropStage
