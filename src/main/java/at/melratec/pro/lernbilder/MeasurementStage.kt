/*
 * Draws the eleven scenes of the measurement lesson onto a StagePainter and fades each one by a
 * visibility value that StagePainter.scene derives from progress. The public draw loops over the
 * scene indexes, scales the painter's opacity, and hands each visible scene to the private draw(d,
 * index), which picks a scene method by index. Each scene method reads sample points or computed
 * values from MeasurementLesson and renders them through the ACAnalysisDrawing helpers. The
 * coordinate arrays point, first and second belong to the object and are reused on every call to
 * scope, so scope is synchronized.
 */
package at.melratec.pro.lernbilder

import android.graphics.Path
import kotlin.math.PI
import kotlin.math.sin

object MeasurementStage : StageDrawing {
    override val needsFormulas = true
    /**
     * Dash intervals (on length, off length) passed to stroke for the dashed reference lines.
     */
    private val dash44 = floatArrayOf(4f, 4f)
    private val dash34 = floatArrayOf(3f, 4f)
    /**
     * Output buffers that MeasurementLesson.scopePoint fills with an x and y coordinate; every
     * call to scope reuses them.
     */
    private val point = DoubleArray(2)
    private val first = DoubleArray(2)
    private val second = DoubleArray(2)

    /**
     * Parallel to categoryPlaces, which must have at least as many entries, because categories
     * takes its row count from this array.
     */
    private val categoryNames = arrayOf("CAT II", "CAT III", "CAT IV")
    private val categoryPlaces = arrayOf(
        "Geräteseite der Steckdose",
        "Feste Gebäudeinstallation",
        "Ursprung der Installation",
    )

    override fun draw(p: StagePainter, stage: LessonStage, progress: Double, time: Double, intro: Double) {
        val d = ACAnalysisDrawing(p)
        // Indexes 0 to 10; index 10 falls into the else branch of draw(d, index).
        repeat(11) { index ->
            val visibility = StagePainter.scene(progress, index)
            // Scenes below this visibility are skipped entirely instead of being drawn nearly
            // transparent.
            if (visibility > 0.003) {
                // Fade the scene in on top of the current opacity and restore it afterwards.
                val opacity = p.opacity
                p.opacity = visibility * opacity
                // The finally block restores opacity even if a scene throws, so later scenes do
                // not inherit the scaled value; for example, 0.8 × visibility 0.5 draws at 0.4 and
                // then goes back to 0.8.
                try {
                    draw(d, index)
                } finally {
                    p.opacity = opacity
                }
            }
        }
    }

    private fun draw(d: ACAnalysisDrawing, index: Int) {
        when (index) {
            // Scenes 0 and 1 draw the same single-channel scope picture.
            0, 1 -> scope(d, false)
            2 -> scope(d, true)
            3 -> values(d)
            4 -> average(d)
            5 -> crest(d)
            6 -> categories(d)
            7 -> power(d)
            8 -> transformer(d)
            9 -> loading(d)
            else -> {
                d.title("Messen heißt: Bedingungen kennen")
                d.chip("Spannung = Teilungen × V/div", 130.0)
                d.chip("Leistung = Mittelwert von u · i", 195.0)
            }
        }
    }

    /**
     * Required because scope writes into the shared point, first and second arrays.
     */
    @Synchronized
    private fun scope(d: ACAnalysisDrawing, phase: Boolean) {
        val p = d.p
        with(p) {
            val grid = StageColors.alpha(StageColors.nightMuted, 0.22)
            val left = 45.0
            val right = 325.0
            val top = 115.0
            val bottom = 295.0
            val middle = 205.0
            d.title(if (phase) "Ein Kästchen Versatz = 45°" else "8 Kästchen × 0,5 ms = 4 ms")
            for (x in 0..8) stroke(line(left + x * 35.0, top, left + x * 35.0, bottom), grid, 1.0)
            for (y in -3..3) stroke(line(left, middle + y * 30.0, right, middle + y * 30.0), StageColors.alpha(StageColors.nightMuted, if (y == 0) 0.65 else 0.22), 1.0)
            val channels = if (phase) 2 else 1
            for (channel in 0 until channels) {
                val wave = path()
                // 321 samples, so the scopePoint argument runs from 0.0 to 8.0 in steps of 0.025.
                for (i in 0..320) {
                    MeasurementLesson.scopePoint(i / 40.0, channel, point)
                    if (i == 0) wave.moveTo(point[0].toFloat(), point[1].toFloat()) else wave.lineTo(point[0].toFloat(), point[1].toFloat())
                }
                stroke(wave, if (channel == 0) StageColors.electron else StageColors.copper, 2.5)
            }
            text("5 V/div", left, 91.0, 14.0, color = StageColors.electron, anchor = Anchor.LEADING)
            text("0,5 ms/div", right, 91.0, 14.0, color = StageColors.amber, anchor = Anchor.TRAILING)
            if (phase) {
                // CH1 is sampled at 2.0 and CH2 at 3.0, one argument unit apart; their x positions
                // mark the ends of the dashed markers and the Δt arrow at y = 320.
                MeasurementLesson.scopePoint(2.0, 0, first)
                MeasurementLesson.scopePoint(3.0, 1, second)
                stroke(line(first[0], first[1], first[0], 320.0), StageColors.amber, 1.0, dash = dash34)
                stroke(line(second[0], second[1], second[0], 320.0), StageColors.amber, 1.0, dash = dash34)
                d.arrow(first[0], 320.0, second[0] - first[0], 0.0, StageColors.amber)
                text("Δt = 0,5 ms", 230.0, 320.0, 14.0, color = StageColors.amber)
                d.chip("CH2: −45° relativ zu CH1", 376.0)
            } else {
                // The arrow starts on the centre line (115 + 90 = 205) and rises 84 px; its label
                // sits halfway, at 160.
                d.arrow(347.0, top + 90.0, 0.0, -84.0, StageColors.electron)
                text("2,8", 367.0, top + 45.0, 13.0, color = StageColors.electron)
                // The arrow spans the full 280 px grid width, matching the "8 Kästchen" period.
                d.arrow(left, bottom + 29.0, 280.0, 0.0, StageColors.amber)
                mathText("T = 4 unit(ms)", 105.0, 350.0, 17.0)
                mathText("f = 250 unit(Hz)", 295.0, 350.0, 17.0)
                text("û = 2,8 × 5 V = 14 V", 200.0, 389.0, 17.0, color = StageColors.electron)
            }
        }
    }

    /**
     * 241 samples of one full sine period across 310 px, with an amplitude of 84 px.
     */
    private fun values(d: ACAnalysisDrawing) = with(d.p) {
        d.title("Sinus: drei verschiedene Werte")
        val left = 45.0
        val right = 355.0
        val baseline = 210.0
        axis(left, right, baseline, 0.4)
        val wave = path()
        for (i in 0..240) {
            val x = i / 240.0
            val px = (left + (right - left) * x).toFloat()
            val py = (baseline - 84.0 * sin(2.0 * PI * x)).toFloat()
            if (i == 0) wave.moveTo(px, py) else wave.lineTo(px, py)
        }
        stroke(wave, StageColors.nightInk, 2.5)
        fun value(value: Double, label: String, color: Int, row: Double) {
            // Levels are drawn 6 px per volt above the baseline, so 14 V lands at 84 px, the
            // height of the drawn sine peak.
            val top = baseline - 6.0 * value
            stroke(line(left, top, right, top), color, 1.5, dash = dash44)
            text("$label: ${d.number(value)} V", 200.0, row, 16.0, color = color)
        }
        value(MeasurementLesson.peak, "Scheitel", StageColors.amber, 325.0)
        value(MeasurementLesson.sineRMS, "RMS", StageColors.electron, 354.0)
        value(MeasurementLesson.sineRectifiedMean, "Gleichricht", StageColors.lime, 383.0)
        text("Formfaktor = π / (2√2) ≈ 1,11", 200.0, 80.0, 15.0)
    }

    private fun average(d: ACAnalysisDrawing) = with(d.p) {
        d.title("Gleiche Kurve, andere Anzeige")
        repeat(2) { row ->
            val square = row == 0
            // The square row takes 230 V as its TRMS value directly; the dimmer row uses firing
            // angle π/2, matching the 90° label.
            val trms = if (square) 230.0 else MeasurementLesson.dimmerTrueRMS(230.0, PI / 2.0)
            val mean = if (square) MeasurementLesson.averageRespondingSquare(230.0) else MeasurementLesson.dimmerAverageReading(230.0, PI / 2.0)
            val y = 105.0 + row * 145.0
            fill(rect(30.0, y - 25.0, 340.0, 118.0, 15.0), StageColors.nightRaised)
            text(if (square) "Rechteck ±230 V" else "90°-Anschnitt, Quelle 230 V", 200.0, y, 17.0)
            text("TRMS: ${d.number(trms)} V", 200.0, y + 36.0, 19.0, color = StageColors.electron)
            text("Mittelwert × 1,11: ${d.number(mean)} V", 200.0, y + 69.0, 16.0, color = StageColors.copper)
        }
        text("Sinuskalibrierung passt nicht zu jeder Kurve", 200.0, 389.0, 13.0)
    }

    /**
     * 513 samples across one width containing four pulse periods of 0.25 each.
     */
    private fun crest(d: ACAnalysisDrawing) = with(d.p) {
        d.title("Kurze Impulse, großer Scheitelfaktor")
        val left = 45.0
        val right = 355.0
        val baseline = 260.0
        axis(left, right, baseline, 0.4)
        val wave = path()
        for (i in 0..512) {
            val x = i / 512.0
            // A pulse is high while x mod 0.25 < 0.015625, which is 1/16 of each period, or 8 of
            // every 128 samples. The RMS of height 4 at duty 1/16 is √(16/16) = 1.
            val value = if ((x % 0.25) < 0.015625) 4.0 else 0.0
            val px = (left + (right - left) * x).toFloat()
            val py = (baseline - 37.0 * value).toFloat()
            if (i == 0) wave.moveTo(px, py) else wave.lineTo(px, py)
        }
        stroke(wave, StageColors.copper, 2.5)
        // One signal unit is 37 px, so this dashed line sits at RMS = 1.
        stroke(line(left, baseline - 37.0, right, baseline - 37.0), StageColors.electron, 1.5, dash = dash44)
        text("Scheitel 4 · RMS 1 · Crest 4", 200.0, 90.0, 17.0)
        text("Tastgrad", 100.0, 310.0, 15.0, color = StageColors.electron)
        mathText("1 / 16", 200.0, 310.0, 17.0, StageColors.electron)
        text("AC+DC-RMS", 300.0, 310.0, 15.0, color = StageColors.electron)
        d.chip("Bandbreite + Bereich + Crest", 356.0)
        text("Beispielsignal, keine Gerätezulassung", 200.0, 394.0, 13.0)
    }

    private fun categories(d: ACAnalysisDrawing) = with(d.p) {
        d.title("Messkategorie und Spannung gemeinsam")
        repeat(categoryNames.size) { row ->
            val y = 95.0 + row * 83.0
            fill(rect(30.0, y, 340.0, 67.0, 13.0), StageColors.nightRaised)
            text(categoryNames[row], 100.0, y + 33.0, 21.0, color = StageColors.amber)
            text(categoryPlaces[row], 240.0, y + 33.0, 13.0)
        }
        text("Nicht direkt netzverbunden: keine Netz-Kategorie", 200.0, 366.0, 12.0)
        text("Auch Messleitungen und Bemessungen prüfen", 200.0, 394.0, 13.0)
    }

    private fun power(d: ACAnalysisDrawing) = with(d.p) {
        d.title("Momentanleistung mitteln")
        val left = 45.0
        val right = 355.0
        val baseline = 231.0
        axis(left, right, baseline, 0.4)
        val wave = path()
        for (i in 0..240) {
            val x = i / 240.0
            val px = (left + (right - left) * x).toFloat()
            // Instantaneous power is scaled 0.15 px per unit over one period of 0 to 2π.
            val py = (baseline - 0.15 * MeasurementLesson.power(2.0 * PI * x)).toFloat()
            if (i == 0) wave.moveTo(px, py) else wave.lineTo(px, py)
        }
        stroke(wave, StageColors.amber, 2.5)
        // Fixed y position: 231 − 0.15 × 368 = 175.8, the 368 W mean at the same scale as the
        // curve.
        val average = 175.8
        stroke(line(left, average, right, average), StageColors.lime, 2.0, dash = dash44)
        text("Mittelwert", 105.0, 283.0, 16.0, color = StageColors.lime)
        mathText("P = 368 unit(W)", 270.0, 283.0, 20.0, StageColors.lime)
        text("230 V · 2 A · cos φ 0,8", 200.0, 320.0, 16.0)
        // 368 W × 2 h = 736 Wh = 0.736 kWh.
        d.chip("2 h → 0,736 kWh", 369.0, 230.0)
    }

    private fun transformer(d: ACAnalysisDrawing) = with(d.p) {
        d.title("Belasteter AC-Stromwandler 150 A : 5 A")
        d.wire(doubleArrayOf(150.0, 95.0, 150.0, 320.0), StageColors.amber, 5.0)
        d.arrow(135.0, 110.0, 0.0, 65.0, StageColors.amber)
        // The thick ring is the core; the six ellipses, 14 px apart from y = 164, form the
        // secondary winding.
        stroke(circle(180.0, 205.0, 75.0), StageColors.nightMuted, 14.0)
        for (row in 0 until 6) {
            stroke(ellipse(230.0, 164.0 + row * 14.0, 40.0, 14.0), StageColors.copper, 2.0)
        }
        // The secondary loop stops 18 px above and below the meter centre at (338, 205).
        d.wire(doubleArrayOf(250.0, 164.0, 338.0, 164.0, 338.0, 187.0))
        d.meter(338.0, 205.0, "A")
        d.wire(doubleArrayOf(338.0, 223.0, 338.0, 248.0, 250.0, 248.0))
        text("150 A", 97.0, 337.0, 18.0, color = StageColors.amber)
        text("5 A", 325.0, 285.0, 18.0, color = StageColors.copper)
        text("Primär- und Sekundärkreis galvanisch getrennt", 200.0, 77.0, 11.0)
        d.chip("Sekundärkreis im Betrieb geschlossen", 381.0, 355.0, StageColors.copper)
    }

    private fun loading(d: ACAnalysisDrawing) = with(d.p) {
        // Row 0 draws the current-correct circuit at base 92; row 1 draws the voltage-correct
        // circuit at base 272.
        repeat(2) { row ->
            val ammeter = row == 0
            val base = if (ammeter) 92.0 else 272.0
            text(if (ammeter) "Stromrichtig" else "Spannungsrichtig", 110.0, base - 43.0, 16.0)
            mathText(
                if (ammeter) "R = 10 unit(kΩ)" else "R = 10 unit(Ω)",
                295.0,
                base - 43.0,
                17.0,
            )
            d.wire(doubleArrayOf(40.0, base + 27.0, 40.0, base, 87.0, base))
            d.meter(105.0, base, "A", radius = 18.0)
            d.wire(doubleArrayOf(123.0, base, 165.0, base))
            d.resistor(200.0, base, label = "R")
            d.wire(doubleArrayOf(235.0, base, 340.0, base, 340.0, base + 85.0, 40.0, base + 85.0, 40.0, base + 63.0))
            d.meter(40.0, base + 45.0, "~", radius = 18.0)
            // At x = 70 the voltmeter taps before the ammeter, which spans 87 to 123, so it
            // measures across the ammeter and R; at x = 145 it measures across R alone.
            val shared = if (ammeter) 70.0 else 145.0
            d.wire(doubleArrayOf(shared, base, shared, base + 45.0, 182.0, base + 45.0))
            d.meter(200.0, base + 45.0, "V", radius = 18.0)
            d.wire(doubleArrayOf(218.0, base + 45.0, 295.0, base + 45.0, 295.0, base))
            d.junction(shared, base)
            d.junction(295.0, base)
            // The two calls pass their arguments in opposite orders: resistor then meter
            // resistance, versus meter resistance then resistor.
            val model = if (ammeter) {
                MeasurementLesson.currentCorrectResistance(10_000.0, 10.0)
            } else {
                MeasurementLesson.voltageCorrectResistance(10.0, 10_000.0)
            }
            mathText(
                if (ammeter) "R_A = 10 unit(Ω)" else "R_V = 10 unit(kΩ)",
                105.0,
                base + 112.0,
                15.0,
                StageColors.copper,
            )
            // 10010 Ω is 10 kΩ plus the 10 Ω of the ammeter; the other row prints the computed
            // model value to three digits.
            mathText(
                if (ammeter) "U / I = 10010 unit(Ω)" else "U / I = ${d.number(model, 3)} unit(Ω)",
                290.0,
                base + 112.0,
                16.0,
                StageColors.copper,
            )
        }
        // Common caption at the top, above both circuits.
        text("Lehrmodelle mit expliziten Innenwiderständen", 200.0, 16.0, 11.0)
    }
}
