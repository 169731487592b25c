/*
 * Draws a capacitor lesson as scenes 0–10 on a StagePainter, each faded in by the weight
 * StagePainter.scene(progress, index) gives it. The per-scene opacity is set on the shared painter
 * and restored afterwards. A Renderer wraps a FoundationStageDrawing for helpers such as arrows,
 * badges and capacitor symbols, and chooses a scene by index. Most labels are fixed text at fixed
 * coordinates. The circuit, curve and energy scenes instead compute their values from one
 * CapacitorLessonModel built with its defaults.
 */
package at.melratec.pro.lernbilder

import android.graphics.Path

object CapacitorBasicsStage : StageDrawing {
    override val needsFormulas: Boolean get() = true
    private val dashed44 = floatArrayOf(4f, 4f)

    override fun draw(p: StagePainter, stage: LessonStage, progress: Double, time: Double, intro: Double) {
        val drawing = FoundationStageDrawing(p)
        val renderer = Renderer(drawing)
        // The indices 0..10 match when-branches 0–9 plus the else branch, which draws scene 10.
        for (index in 0..10) {
            val scene = StagePainter.scene(progress, index)
            // Scenes with a weight at or below 0.003 are skipped, so a scene that is nearly
            // invisible does no drawing.
            if (scene > 0.003) {
                val opacity = p.opacity
                // The scene weight scales the current opacity. For example, a weight of 0.5 and a
                // painter opacity of 0.8 draw at 0.4.
                p.opacity = scene * opacity
                try {
                    renderer.draw(index)
                } finally {
                    p.opacity = opacity
                }
            }
        }
    }

    private class Renderer(val d: FoundationStageDrawing) {
        val p: StagePainter get() = d.p

        fun draw(index: Int) = when (index) {
            0 -> plates()
            1 -> capacity()
            2 -> chargeValues()
            3 -> geometry()
            4 -> chargingCircuit()
            5 -> curve(false)
            6 -> steady()
            7 -> curve(true)
            8 -> energy()
            9 -> limits()
            else -> {
                d.capacitor(200.0, 110.0)
                p.mathChip("Q = C U", 200.0, 185.0, 260.0, StageColors.lime, 1.0)
                p.mathChip("W = C U^2 / 2", 200.0, 250.0, 260.0, StageColors.lime, 1.0)
            }
        }

        /**
         * Draws a left plate in proton colour and a right plate in electron colour, gap apart and
         * centred on (cx, cy). Between them go chargeCount rows, each with a "+" and "−" sign and
         * a field arrow.
         */
        fun platePair(
            cx: Double,
            cy: Double,
            gap: Double = 90.0,
            height: Double = 150.0,
            chargeCount: Int = 3,
        ) {
            val left = cx - gap / 2
            val right = cx + gap / 2
            // The tinted field area is inset 5 px on each side so it sits between the 6 px plate
            // strokes.
            p.fill(p.rect(left + 5, cy - height / 2, gap - 10, height), StageColors.alpha(StageColors.lime, 0.07))
            p.stroke(p.line(left, cy - height / 2, left, cy + height / 2), StageColors.proton, 6.0)
            p.stroke(p.line(right, cy - height / 2, right, cy + height / 2), StageColors.electron, 6.0)
            for (i in 0 until chargeCount) {
                // Rows are 30 px apart and centred on cy. A count of 3 gives offsets −30, 0 and
                // +30, and a count of 4 gives −45, −15, 15 and 45.
                val y = cy + (i - (chargeCount - 1) / 2.0) * 30.0
                p.text("+", left - 22, y, 20.0, color = StageColors.proton)
                p.text("−", right + 22, y, 20.0, color = StageColors.electron)
                d.arrow(left + 12, y, right - 12, y, StageColors.alpha(StageColors.lime, 0.65), 1.7)
            }
        }

        fun plates() {
            platePair(200.0, 205.0)
            p.text("+Q", 132.0, 91.0, 24.0, color = StageColors.proton)
            p.text("−Q", 268.0, 91.0, 24.0, color = StageColors.electron)
            p.text("Isolierende Schicht", 200.0, 315.0, 16.0)
            d.badge("Zusammen: Ladung 0", 365.0, width = 255.0)
        }

        fun capacity() {
            for ((cx, count, label) in CAPACITIES) {
                platePair(cx, 195.0, gap = 50.0, height = 150.0, chargeCount = count)
                p.text(label, cx, 78.0, 26.0, color = StageColors.amber)
                // The charge label depends only on count == 2, so changing the counts in
                // CAPACITIES needs this test changed too.
                p.text(if (count == 2) "Q" else "2Q", cx, 305.0, 24.0, color = StageColors.lime)
            }
            d.badge("Gleiche Spannung U", 365.0, width = 255.0)
        }

        fun chargeValues() {
            platePair(200.0, 190.0)
            // These values are fixed text, but they agree with the model defaults: Q = 100e-6 F ·
            // 5 V = 5e-4 C = 500 µC.
            p.text("100 \u00b5F · 5 V", 200.0, 68.0, 25.0, color = StageColors.amber)
            p.text("+500 \u00b5C", 110.0, 310.0, 22.0, color = StageColors.proton)
            p.text("−500 \u00b5C", 290.0, 310.0, 22.0, color = StageColors.electron)
            p.text("Je Platte", 200.0, 345.0, 14.0)
            p.mathChip("Q = 500 unit(\u00b5C)", 200.0, 377.0, 270.0, StageColors.lime, 1.0)
        }

        fun geometry() {
            platePair(200.0, 205.0, gap = 110.0, height = 160.0)
            d.arrow(145.0, 310.0, 255.0, 310.0, StageColors.amber, 2.0)
            p.text("d", 200.0, 333.0, 19.0, color = StageColors.amber)
            p.text("A", 115.0, 210.0, 25.0, color = StageColors.proton)
            p.text("ε", 200.0, 205.0, 25.0, color = StageColors.lime)
            d.badge("C = εA / d", 76.0, width = 190.0)
            p.text("Große Platten · Rand vernachlässigt", 200.0, 385.0, 13.0)
        }

        fun chargingCircuit() {
            // The three copper polylines leave gaps where the source circle (y 175–235), the
            // resistor (x 160–250) and the capacitor (y 163–247) are drawn.
            p.stroke(p.line(85.0, 175.0, 85.0, 120.0, 160.0, 120.0), StageColors.copper, 3.0)
            p.stroke(p.line(250.0, 120.0, 315.0, 120.0, 315.0, 163.0), StageColors.copper, 3.0)
            p.stroke(p.line(315.0, 247.0, 315.0, 290.0, 85.0, 290.0, 85.0, 235.0), StageColors.copper, 3.0)
            p.stroke(p.circle(85.0, 205.0, 30.0), StageColors.nightInk, 2.5)
            p.text("+", 85.0, 192.0, 17.0, color = StageColors.proton)
            p.text("−", 85.0, 220.0, 17.0, color = StageColors.electron)
            p.text("5 V", 45.0, 205.0, 16.0, color = StageColors.amber)
            d.resistor(205.0, 120.0, "1 kΩ")
            d.capacitor(315.0, 205.0, false)
            p.text("+", 348.0, 180.0, 18.0, color = StageColors.proton)
            p.text("−", 348.0, 233.0, 18.0, color = StageColors.electron)
            p.text("100 \u00b5F", 315.0, 325.0, 15.0)
            d.arrow(135.0, 158.0, 235.0, 158.0, StageColors.amber, 2.5)
            // "t = τ" holds only for the default model, where τ = 1000 Ω · 100e-6 F = 0.1 s.
            p.text("t = τ = 0,10 s", 200.0, 53.0, 17.0)
            // At t = 0.1 s, U_C = 5·(1 − e^−1) ≈ 3.16 V before formatting. The current is
            // 5/1000·e^−1 A, which times 1000 gives ≈ 1.84 mA.
            p.mathText("U_{C} = ${d.number(model.chargingVoltage(0.1))} unit(V)", 200.0, 222.0, 17.0, StageColors.lime, Anchor.CENTER, 1.0)
            p.mathChip("I = ${d.number(model.chargingCurrent(0.1) * 1000.0)} unit(mA)", 200.0, 373.0, 235.0, StageColors.lime, 1.0)
        }

        /**
         * Plots charging or discharging voltage for 0–0.5 s in a 270 × 200 box whose lower-left
         * corner is (65, 300). The amber marker shows the value at τ.
         */
        fun curve(discharge: Boolean) {
            val x0 = 65.0
            val y0 = 300.0
            val width = 270.0
            val height = 200.0
            // The plot span and voltage scale are fixed, so a model with τ beyond 0.5 s or a
            // supply above 5 V would draw outside the box.
            val totalTime = 0.5
            val maxVoltage = 5.0
            d.axes(x0, y0, width, height, "", "")
            p.mathText("U_{C} / unit(V)", x0, 78.0, 14.0, StageColors.nightInk, Anchor.LEADING, 1.0)
            p.mathText("t / unit(s)", 373.0, y0, 14.0, StageColors.nightInk, Anchor.CENTER, 1.0)
            for (volts in listOf(0.0, maxVoltage)) {
                // Screen y grows downward, so 0 V maps to y 300 and 5 V to y 100.
                val y = y0 - height * volts / maxVoltage
                p.text(d.number(volts, 0), x0 - 18.0, y, 13.0)
                p.stroke(p.line(x0, y, x0 + width, y), StageColors.alpha(StageColors.nightInk, 0.15), 1.0)
            }
            for (seconds in listOf(0.0, 0.1, 0.5)) {
                // Tick labels land at x 65, 119 and 335 for 0, 0.1 and 0.5 s.
                p.text(d.number(seconds, 1), x0 + width * seconds / totalTime, y0 + 25.0, 13.0)
            }
            // Sample the voltage curve in 80 segments over the plotted time span
            val path: Path = d.p.path()
            // Gives 81 points, 0.00625 s apart. The first point starts the path and the others
            // extend it.
            for (i in 0..80) {
                val t = i * totalTime / 80
                val v = if (discharge) model.dischargingVoltage(t) else model.chargingVoltage(t)
                val x = t * width / totalTime + x0
                val y = y0 - v * height / maxVoltage
                if (i == 0) path.moveTo(x.toFloat(), y.toFloat()) else path.lineTo(x.toFloat(), y.toFloat())
            }
            d.p.stroke(path, StageColors.lime, 2.7)
            val tau = model.timeConstant
            val tauVoltage = if (discharge) model.dischargingVoltage(tau) else model.chargingVoltage(tau)
            // With the defaults, the marker sits at x = 65 + 270·0.1/0.5 = 119. Its y is ≈ 173.6
            // for charging (3.16 V) and ≈ 226.4 for discharging (1.84 V).
            val tx = x0 + width * tau / totalTime
            val ty = y0 - height * tauVoltage / maxVoltage
            p.stroke(p.line(tx, y0, tx, ty), StageColors.amber, 1.5, dash = dashed44)
            p.fill(p.circle(tx, ty, 5.0), StageColors.amber)
            p.text(if (discharge) "Entladen über R" else "Laden über R", 200.0, 53.0, 19.0)
            p.text("Bei τ", 74.0, 357.0, 15.0)
            p.mathChip("U_{C} = ${d.number(tauVoltage)} unit(V)", 245.0, 357.0, 210.0, StageColors.lime, 1.0)
            if (discharge) {
                p.text("Quelle getrennt", 112.0, 401.0, 14.0)
                p.mathText("U_{0} = 5 unit(V)", 295.0, 401.0, 16.0, StageColors.nightInk, Anchor.CENTER, 1.0)
            } else {
                p.mathText("U_{S} = 5 unit(V)", 105.0, 401.0, 16.0, StageColors.nightInk, Anchor.CENTER, 1.0)
                p.mathText("U_{C}(0) = 0 unit(V)", 285.0, 401.0, 16.0, StageColors.nightInk, Anchor.CENTER, 1.0)
            }
        }

        fun steady() {
            d.capacitor(200.0, 165.0)
            p.text("+", 156.0, 120.0, 24.0, color = StageColors.proton)
            p.text("−", 245.0, 120.0, 24.0, color = StageColors.electron)
            p.mathChip("U_{C} = 5 unit(V)", 200.0, 244.0, 250.0, StageColors.lime, 1.0)
            p.text("bleibt", 200.0, 278.0, 15.0)
            p.mathChip("I_{C} = 0 unit(A)", 200.0, 315.0, 220.0, StageColors.electron, 1.0)
            p.text("Ideal · DC-Endzustand", 200.0, 360.0, 17.0)
            p.text("Grenzwert, kein plötzlicher Stopp", 200.0, 395.0, 13.0)
        }

        fun energy() {
            // Bar height is 34 px per millijoule. At 5 V the energy is 0.5·100e-6·25 = 1.25 mJ,
            // which gives 42.5 px. At 10 V it is 5 mJ, which gives 170 px, so doubling the voltage
            // quadruples the bar.
            for ((cx, volts) in ENERGIES) {
                val mj = model.energy(volts) * 1000.0
                val height = mj * 34.0
                p.fill(p.rect(cx - 42, 285.0 - height, 84.0, height, 8.0), StageColors.alpha(StageColors.amber, 0.30))
                p.stroke(p.rect(cx - 42, 285.0 - height, 84.0, height, 8.0), StageColors.amber, 2.0)
                // The energy label sits 23 px above the top of its bar, so it moves up as the bar
                // grows.
                p.text("${d.number(mj)} mJ", cx, 285.0 - height - 23.0, 17.0, color = StageColors.amber)
                p.text("${d.number(volts, 0)} V", cx, 318.0, 22.0)
            }
            p.text("Gleiches C", 200.0, 31.0, 14.0)
            p.mathText("C = 100 unit(\u00b5F)", 200.0, 60.0, 18.0, StageColors.nightInk, Anchor.CENTER, 1.0)
            d.badge("2 · U → 4 · W", 376.0, width = 235.0)
        }

        fun limits() {
            p.fill(p.rect(135.0, 90.0, 130.0, 135.0, 20.0), StageColors.nightRaised)
            p.stroke(p.rect(135.0, 90.0, 130.0, 135.0, 20.0), StageColors.alpha(StageColors.nightInk, 0.50), 2.0)
            p.text("100 \u00b5F", 200.0, 125.0, 21.0, color = StageColors.amber)
            p.text("gepolt", 200.0, 165.0, 16.0)
            p.text("+", 162.0, 204.0, 20.0, color = StageColors.proton)
            p.text("−", 238.0, 204.0, 20.0, color = StageColors.electron)
            d.badge("Spannungsgrenze beachten", 285.0, width = 310.0)
            p.text("Verluste und Leckstrom", 200.0, 342.0, 17.0)
            p.text("Werte und Polung: bauteilabhängig", 200.0, 383.0, 13.0)
        }
    }

    /**
     * One model with the default R, C and supply serves every scene that computes values.
     */
    private val model = CapacitorLessonModel()
    /**
     * Each entry is the plate-pair centre x, the number of charge rows and the capacitance label.
     */
    private val CAPACITIES = listOf(
        Triple(110.0, 2, "C"),
        Triple(290.0, 4, "2C"),
    )
    /**
     * Each pair is the bar centre x and the voltage that bar shows.
     */
    private val ENERGIES = listOf(115.0 to 5.0, 285.0 to 10.0)
}

/**
 * Exposes the object through its StageDrawing type.
 */
val capacitorBasicsStage: StageDrawing = CapacitorBasicsStage
