/*
 * Draws an animated lesson on AC series and parallel circuits as eleven overlapping scenes, each
 * faded by its own opacity. draw stores the clock and the lesson progress in shared fields, then
 * calls one private routine per scene in a fixed order, so later scenes paint over earlier ones.
 * Every scene routine returns at once when its opacity is at most 0.003, so only scenes near the
 * current progress do any drawing. Some on-screen numbers are computed once from RLCSeriesLesson
 * and RLCParallelLesson models when the object is initialized; the rest are fixed text.
 */
package at.melratec.pro.lernbilder

import android.graphics.Path
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

object SeriesParallelStage : StageDrawing {
    override val needsFormulas: Boolean
        get() = true

    /**
     * Written only by draw and read later by scene and drawAddition during the same call; the lock
     * on draw keeps one frame's time and progress from mixing with another call's.
     */
    private var time = 0.0
    private var progress = 0.0

    private val limeColor = StageColors.lime
    private val copperColor = StageColors.copper
    private val electronColor = StageColors.electron
    private val total = StageColors.amber
    private val dash45 = floatArrayOf(4f, 5f)

    @Synchronized
    override fun draw(p: StagePainter, stage: LessonStage, progress: Double, t: Double, intro: Double) {
        time = t
        this.progress = progress

        // The 3-4-5 triangle shows in scene 0, scaled by the eased intro, and again in scene 3.
        // Taking the max draws it once, at whichever fade is stronger, instead of stacking two
        // copies.
        val vector = max(scene(0) * StageMath.ease(intro), scene(3))
        drawVector(p, vector, 90.0, 280.0, scale = 36.0, labels = bigLabels)
        drawCircuit(p, scene(1))
        drawAddition(p, scene(2))
        drawThreeTriangles(p, scene(4))
        drawSeriesRLC(p, scene(5))
        drawOvervoltage(p, scene(6))
        drawParallel(p, scene(7), conductance = false)
        drawParallel(p, scene(8), conductance = true)
        drawBallast(p, scene(9))
        drawSummary(p, scene(10))
    }

    /**
     * Opacity of scene index at the current progress, as computed by StagePainter.scene.
     */
    private fun scene(index: Int): Double = StagePainter.scene(progress, index)

    /**
     * Builds an open polyline of two segments through three points, for marks that must not be
     * closed: the right-angle corner and the dashed guide.
     */
    private fun line(painter: StagePainter, x1: Double, y1: Double, x2: Double, y2: Double, x3: Double, y3: Double): Path {
        val path = painter.path()
        path.moveTo(x1.toFloat(), y1.toFloat())
        path.lineTo(x2.toFloat(), y2.toFloat())
        path.lineTo(x3.toFloat(), y3.toFloat())
        return path
    }

    /**
     * Draws three arrows forming a right triangle: a horizontal one 3 × scale long, a vertical one
     * 4 × scale long starting at its tip, and their sum from the origin. With scale 36 the sides
     * are 108, 144 and 180 pixels, the 3-4-5 ratio the labels name.
     */
    private fun drawVector(painter: StagePainter, opacity: Double, originX: Double, originY: Double, scale: Double, labels: Array<String>) {
        if (opacity <= 0.003) {
            return
        }

        painter.lessonVector(originX, originY, 3.0 * scale, 0.0, limeColor, opacity)
        painter.lessonVector(originX + 3.0 * scale, originY, 0.0, 4.0 * scale, copperColor, opacity)
        painter.lessonVector(originX, originY, 3.0 * scale, 4.0 * scale, total, opacity)
        painter.text(labels[0], originX + 1.5 * scale, originY + 20.0, size = 14.0, color = limeColor, alpha = opacity)
        painter.text(labels[1], originX + 3.0 * scale + 25.0, originY - 2.0 * scale, size = 14.0, color = copperColor, alpha = opacity)
        painter.text(labels[2], originX + 1.5 * scale - 22.0, originY - 2.0 * scale - 10.0, size = 14.0, color = total, alpha = opacity)
        // Square marker, 12 pixels on a side, in the corner where the two shorter sides meet.
        painter.stroke(
            path = line(painter, originX + 3.0 * scale - 12.0, originY, originX + 3.0 * scale - 12.0, originY - 12.0, originX + 3.0 * scale, originY - 12.0),
            color = StageColors.nightMuted,
            width = 1.0,
            opacity = opacity,
        )
        // Only the large triangle (scale 36) passes this check; the scale-18 copies in
        // drawThreeTriangles skip the chip and the caption.
        if (scale > 30.0) {
            painter.chip("3² + 4² = 5²", 200.0, 365.0, 180.0, total, opacity)
            // Multiplying by scene(3) limits the caption to scene 3, even while scene 0 keeps the
            // triangle visible.
            painter.text("I ist der Bezugszeiger", 200.0, 326.0, 13.0, color = StageColors.nightMuted, alpha = opacity * scene(3))
        }
    }

    private fun drawCircuit(painter: StagePainter, opacity: Double) {
        if (opacity <= 0.003) {
            return
        }

        painter.stroke(painter.rect(60.0, 120.0, 280.0, 170.0, 8.0), StageColors.copper, 3.0, opacity)
        painter.fill(painter.circle(60.0, 205.0, 23.0), StageColors.night, opacity)
        painter.stroke(painter.circle(60.0, 205.0, 23.0), total, 2.5, opacity)
        painter.text("~", x = 60.0, y = 205.0, size = 28.0, color = total, alpha = opacity)
        // Night-coloured fills painted over the copper frame blank the wire behind each component,
        // so each symbol must be drawn after its fill.
        painter.fill(painter.rect(120.0, 100.0, 80.0, 40.0), StageColors.night, opacity)
        painter.stroke(painter.rect(125.0, 108.0, 70.0, 24.0), limeColor, 3.0, opacity)
        painter.stroke(painter.line(120.0, 120.0, 125.0, 120.0), StageColors.copper, 3.0, opacity)
        painter.stroke(painter.line(195.0, 120.0, 200.0, 120.0), StageColors.copper, 3.0, opacity)
        painter.fill(painter.rect(245.0, 88.0, 65.0, 64.0), StageColors.night, opacity)
        painter.lessonSymbol("coil", 278.0, 120.0, color = copperColor, alpha = opacity)
        // The wire stops coilLead short of the coil centre at 278 on both sides, at 257.875 and
        // 298.125, leaving a gap for the symbol.
        painter.stroke(painter.line(245.0, 120.0, 278.0 - coilLead, 120.0), StageColors.copper, 3.0, opacity)
        painter.stroke(painter.line(278.0 + coilLead, 120.0, 310.0, 120.0), StageColors.copper, 3.0, opacity)
        painter.chip("UR = 3 V", 160.0, 72.0, 110.0, limeColor, opacity)
        painter.chip("UL = 4 V", 280.0, 72.0, 110.0, copperColor, opacity)
        painter.text("U = 5 V", 117.0, 205.0, 16.0, color = total, alpha = opacity)
        painter.chip("Gleicher Strom durch R und L", 200.0, 365.0, 280.0, StageColors.electron, opacity)
    }

    private fun drawAddition(painter: StagePainter, opacity: Double) {
        if (opacity <= 0.003) {
            return
        }
        // sin runs from −1 to 1, so slide swings between 0 and 1. At 0 the UL arrow starts at the
        // origin x = 75; at 1 it starts at x = 195, the tip of UR.
        val slide = (sin(time * 0.8) + 1.0) / 2.0
        painter.lessonVector(75.0, 285.0, 120.0, 0.0, limeColor, opacity)
        painter.lessonVector(75.0 + 120.0 * slide, 285.0, 0.0, 160.0, copperColor, opacity)
        painter.lessonVector(75.0, 285.0, 120.0, 160.0, total, opacity)
        // Dashed guide marks the closed triangle that the sliding arrow reaches when slide is
        // 1.
        painter.stroke(
            path = line(painter, 75.0, 125.0, 195.0, 125.0, 195.0, 285.0),
            color = StageColors.nightMuted,
            width = 1.0,
            opacity = opacity * 0.5,
            dash = dash45,
        )
        painter.text("UR", 135.0, 308.0, color = limeColor, alpha = opacity)
        painter.text("UL", 225.0, 205.0, color = copperColor, alpha = opacity)
        painter.text("U", 120.0, 190.0, color = total, alpha = opacity)
        painter.chip("Richtung beim Verschieben behalten", 200.0, 365.0, 330.0, total, opacity)
    }

    private fun drawThreeTriangles(painter: StagePainter, opacity: Double) {
        if (opacity <= 0.003) {
            return
        }
        // Triangles start at x = 28, 158 and 288, 130 apart. At scale 18 each is 54 by 72 pixels,
        // so they sit side by side.
        for (index in 0 until 3) {
            val x = 28.0 + index * 130.0
            drawVector(painter, opacity, x, 245.0, scale = 18.0, labels = triangleLabels[index])
            painter.text(triangleTitles[index], x + 35.0, 305.0, 14.0, color = StageColors.nightInk, alpha = opacity)
        }
        painter.chip("Derselbe Winkel φ", 200.0, 370.0, 210.0, total, opacity)
    }

    private fun drawSeriesRLC(painter: StagePainter, opacity: Double) {
        if (opacity <= 0.003) {
            return
        }
        // Arrow lengths in pixels come straight from the series model fields. The R, XL, XC and
        // difference texts below are fixed strings, so they must be edited by hand if the model
        // arguments change.
        painter.lessonVector(90.0, 260.0, series.resistance, 0.0, limeColor, opacity)
        painter.lessonVector(190.0, 260.0, 0.0, series.inductiveReactance, copperColor, opacity)
        // The capacitive arrow gets a negated length and its own start point, so it points against
        // the inductive one.
        painter.lessonVector(210.0, 110.0, 0.0, -series.capacitiveReactance, electronColor, opacity)
        painter.lessonVector(90.0, 260.0, series.resistance, series.reactance, total, opacity)
        painter.text("R = 100 Ω", 140.0, 290.0, color = limeColor, alpha = opacity)
        painter.text("XL = 150 Ω", 280.0, 130.0, color = copperColor, alpha = opacity)
        painter.text("XC = 90 Ω", 280.0, 185.0, color = electronColor, alpha = opacity)
        painter.text("XL − XC = 60 Ω", 270.0, 240.0, color = StageColors.nightInk, alpha = opacity)
        // Only this chip is derived from the model; the formula chip below is fixed text.
        painter.chip(impedanceLabel, 200.0, 330.0, 160.0, total, opacity)
        painter.chip("Z = √(R² + (XL − XC)²)", 200.0, 375.0, 260.0, total, opacity)
    }

    private fun drawOvervoltage(painter: StagePainter, opacity: Double) {
        if (opacity <= 0.003) {
            return
        }
        for (index in 0 until 3) {
            val x = barX[index]
            val color = barColors[index]
            // Bars grow upward from a baseline at y = 295 at 0.42 pixels per volt, so 100 V gives
            // a 42-pixel bar.
            val height = barValues[index] * 0.42
            painter.fill(
                painter.rect(x - 28.0, 295.0 - height, 56.0, height, 6.0),
                StageColors.alpha(color, 0.65),
                opacity,
            )
            // The value text sits 15 pixels above the bar top and moves with the bar height.
            painter.text(barValueLabels[index], x, 280.0 - height, 16.0, 700, color = color, alpha = opacity)
            painter.text(barTitles[index], x, 318.0, 12.0, color = StageColors.nightInk, alpha = opacity)
        }
        painter.chip("UL und UC sind gegenphasig", 200.0, 375.0, 280.0, total, opacity)
    }

    private fun drawParallel(painter: StagePainter, opacity: Double, conductance: Boolean) {
        if (opacity <= 0.003) {
            return
        }
        painter.axis(45.0, 355.0, 220.0, opacity)
        // In conductance mode a fixed 1000 replaces the model voltage, so arrow lengths follow the
        // admittance terms. For example G = 0.003 gives 0.003 × 1000 × 40 = 120 pixels.
        val voltage = if (conductance) 1000.0 else parallelModel.voltage
        painter.lessonVector(100.0, 220.0, parallelModel.conductance * voltage * 40.0, 0.0, limeColor, opacity)
        // Inductive susceptance is negated so its arrow points opposite the capacitive one; the
        // total arrow uses the model's combined susceptance instead.
        painter.lessonVector(100.0, 220.0, 0.0, -parallelModel.inductiveSusceptance * voltage * 40.0, copperColor, opacity)
        painter.lessonVector(100.0, 220.0, 0.0, parallelModel.capacitiveSusceptance * voltage * 40.0, electronColor, opacity)
        painter.lessonVector(
            100.0,
            220.0,
            parallelModel.conductance * voltage * 40.0,
            parallelModel.susceptance * voltage * 40.0,
            total,
            opacity,
        )
        // The branch labels are fixed strings in both modes; only the total label comes from
        // parallelModel.
        painter.text(if (conductance) "G = 3 mS" else "IR = 3 A", 255.0, 202.0, color = limeColor, alpha = opacity)
        painter.text(if (conductance) "BC = 2 mS" else "IC = 2 A", 170.0, 135.0, color = electronColor, alpha = opacity)
        painter.text(if (conductance) "BL = 4 mS" else "IL = 4 A", 165.0, 345.0, color = copperColor, alpha = opacity)
        painter.text(if (conductance) admittanceLabel else currentLabel, 265.0, 303.0, color = total, alpha = opacity)
        painter.chip(
            if (conductance) "Y = √(G² + (BC − BL)²)" else "U ist in allen Zweigen gleich",
            220.0,
            390.0,
            300.0,
            total,
            opacity,
        )
    }

    private fun drawBallast(painter: StagePainter, opacity: Double) {
        if (opacity <= 0.003) {
            return
        }
        painter.lessonSymbol("lamp", 110.0, 180.0, 75.0, color = total, alpha = opacity)
        // The glow is kept at 35 % of the scene opacity, so it stays fainter than the lamp.
        painter.glow(110.0, 180.0, 55.0, total, 0.35 * opacity)
        painter.lessonSymbol("coil", 285.0, 180.0, 80.0, color = copperColor, alpha = opacity)
        painter.stroke(painter.line(145.0, 180.0, 245.0, 180.0), StageColors.copper, 3.0, opacity)
        painter.chip("100 V", 110.0, 255.0, 95.0, total, opacity)
        // inductorLabel is computed once when the object is initialized; the other values in this
        // scene are fixed text.
        painter.chip(inductorLabel, 285.0, 255.0, 110.0, copperColor, opacity)
        painter.text("Quelle", 110.0, 302.0, 12.0, color = StageColors.nightMuted, alpha = opacity)
        painter.mathText("U = 230 unit(V)", 110.0, 329.0, 17.0, total, alpha = opacity)
        painter.mathText("cos(φ) ≈ 0,43", 285.0, 329.0, 17.0, StageColors.nightInk, alpha = opacity)
        painter.chip("Echte Drossel: auch Wärmeverluste", 200.0, 375.0, 330.0, StageColors.proton, opacity)
    }

    private fun drawSummary(painter: StagePainter, opacity: Double) {
        if (opacity <= 0.003) {
            return
        }
        // Three summary chips stacked 45 pixels apart, sharing one width so they line up.
        painter.chip("3 V ⟂ 4 V → 5 V", 200.0, 110.0, 235.0, total, opacity)
        painter.chip("Reihe: I ist gleich", 200.0, 155.0, 235.0, limeColor, opacity)
        painter.chip("Parallel: U ist gleich", 200.0, 200.0, 235.0, electronColor, opacity)
    }

    /**
     * Distance from the coil centre at which drawCircuit ends each lead wire.
     */
    private val coilLead = 20.125

    private val bigLabels = arrayOf("3 V", "4 V", "5 V")
    private val triangleLabels = arrayOf(
        arrayOf("UR", "UL", "U"),
        arrayOf("R", "XL", "Z"),
        arrayOf("P", "Q", "S"),
    )
    private val triangleTitles = arrayOf("Spannung", "÷ I", "× I")
    /**
     * Object initializers run top to bottom. series must stay above impedanceLabel, resonant above
     * barValues, and barValues above barValueLabels; a label moved above its source would read 0
     * or null.
     */
    private val series = RLCSeriesLesson(100.0, 150.0, 90.0, 100.0)
    private val impedanceLabel = "Z ≈ ${StageMath.rounded(series.impedance).toInt()} Ω"
    private val resonant = RLCSeriesLesson(100.0, 188.0, 188.0, 230.0)
    private val barX = doubleArrayOf(90.0, 200.0, 310.0)
    /**
     * Index 0, 1 and 2 mean source, coil and capacitor here and in barX, barValueLabels, barTitles
     * and barColors.
     */
    private val barValues = doubleArrayOf(resonant.voltage, resonant.inductorVoltage, resonant.capacitorVoltage)
    private val barValueLabels = Array(3) { index -> "${StageMath.rounded(barValues[index]).toInt()} V" }
    private val barTitles = arrayOf("Quelle", "Spule", "Kondensator")
    private val barColors = intArrayOf(total, copperColor, electronColor)
    private val parallelModel = RLCParallelLesson(0.003, 0.004, 0.002, 1_000.0)
    /**
     * Admittance times 1000 gives millisiemens, printed with two decimals.
     */
    private val admittanceLabel = "Y ≈ ${(parallelModel.admittance * 1_000.0).posixFixed(2)} mS"
    private val currentLabel = "I ≈ ${(parallelModel.admittance * parallelModel.voltage).posixFixed(2)} A"
    /**
     * sqrt(42 900) ≈ 207.1; StageMath.rounded and toInt turn that into the whole number shown.
     */
    private val inductorLabel = "≈ ${StageMath.rounded(sqrt(43_200.0 - 300.0)).toInt()} V"
}
