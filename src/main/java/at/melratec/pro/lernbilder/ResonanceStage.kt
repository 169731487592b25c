/*
 * Draws a lesson on LC resonance onto a StagePainter across ten scene indices, with indices 0 and
 * 1 both driving the first scene. draw stores the progress and time it is given in fields, then
 * calls each scene method with its own opacity. Each scene returns at once when that opacity is
 * 0.003 or less, so neighbouring scenes can blend during transitions. The animated and plotted
 * scenes read a base model and a copy with four times its resistance, and write samples into two
 * shared four-slot buffers. draw is synchronized, so those buffers and the stored fields are used
 * by one call at a time.
 */
package at.melratec.pro.lernbilder

import android.graphics.Path
import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

object ResonanceStage : StageDrawing {
    private val electric = StageColors.electron
    private val magnetic = StageColors.copper
    private val total = StageColors.lime
    private val dash44 = floatArrayOf(4f, 4f)
    /**
     * Base circuit for every model-driven scene; the frequency scene labels its values as 0,1 H
     * and 25,3 µF.
     */
    private val model = ResonanceLessonModel(
        inductance = 100e-3,
        capacitance = 25.3e-6,
        resistance = sqrt(3952.569169960475) / 20.0,
        voltage = 10.0,
    )
    /**
     * Same circuit with four times the resistance; damping and bandwidth plot it as the broad,
     * lossy case labelled Q = 5.
     */
    private val lossy = model.withResistance(model.resistance * 4.0)
    /**
     * Distance from the symbol centre at y 170 to where the wires stop: the upper wire ends at 170
     * − lead and the lower starts at 170 + lead, which leaves about 56.9 units for the symbol.
     */
    private val lead = 28.4375
    /**
     * Scratch buffers filled by model.state. Index 0 is read as voltage, 1 as current, 2 as
     * electric field energy and 3 as magnetic field energy. They are reused every frame, so they
     * hold only the last call's values.
     */
    private val state = DoubleArray(4)
    private val sample = DoubleArray(4)
    /**
     * Point pairs (50,95), (50,300), (365,300) form the L-shaped axis frame of the reactance plot.
     */
    private val frequencyFrame = doubleArrayOf(50.0, 95.0, 50.0, 300.0, 365.0, 300.0)
    /**
     * Branch current in milliamperes, voltage over characteristic impedance, computed once when
     * the object is initialised.
     */
    private val branchLabel = "Zweige: je ${
        posixFixed(model.voltage / model.characteristicImpedance * 1000.0, 0)
    } mA"
    /**
     * Source current label: the first conductance is 1/(Q·Z) and the other two are 1/Z. The
     * resulting current is shown in mA with one decimal.
     */
    private val sourceLabel = RLCParallelLesson(
        1.0 / (model.quality * model.characteristicImpedance),
        1.0 / model.characteristicImpedance,
        1.0 / model.characteristicImpedance,
        model.voltage,
    ).let { "Quelle: " + posixFixed(it.current * 1000.0, 1) + " mA" }
    /**
     * Paired by index with stationTitles. x = 200 is the middle of the radio sweep, where the
     * resonance peak lies.
     */
    private val stationX = doubleArrayOf(80.0, 200.0, 320.0)
    private val stationTitles = arrayOf("Sender A", "Sender B", "Sender C")

    override val needsFormulas = true
    /**
     * Set by draw before any scene runs; sceneValue and the animated scenes read them.
     */
    private var progress = 0.0
    private var time = 0.0

    /**
     * Opacity of a scene index for the stored progress, so it only gives a meaningful value after
     * draw has assigned progress.
     */
    private fun sceneValue(index: Int) = StagePainter.scene(progress, index)

    /**
     * Synchronized on the object because progress, time and the shared buffers are object-wide.
     * Without it, two concurrent draws could overwrite each other's samples.
     */
    @Synchronized
    override fun draw(
        p: StagePainter,
        stage: LessonStage,
        progress: Double,
        time: Double,
        intro: Double,
    ) {
        this.progress = progress
        this.time = time
        val eased = StageMath.ease(intro)
        // The first scene takes the larger of scene 0 scaled by the eased intro and scene 1. It
        // fades in with the intro and stays visible through scene 1.
        exchange(p, max(sceneValue(0) * eased, sceneValue(1)))
        damping(p, sceneValue(2))
        frequency(p, sceneValue(3))
        series(p, sceneValue(4))
        overvoltage(p, sceneValue(5))
        bandwidth(p, sceneValue(6))
        parallel(p, sceneValue(7))
        radio(p, sceneValue(8))
        summary(p, sceneValue(9))
    }

    private fun exchange(painter: StagePainter, alpha: Double) {
        if (alpha <= 0.003) return
        // Slows the model clock: model time reaches one period, 1/frequency, when this.time is 4,
        // so each oscillation takes four stage time units.
        val time = this.time / (4.0 * model.frequency)
        model.state(time, false, state)
        val voltage = state[0]
        val current = state[1]

        painter.stroke(
            painter.rect(100.0, 100.0, 200.0, 140.0, 6.0),
            StageColors.copper,
            2.5,
            alpha,
        )
        // The frame is stroked first, so the night-coloured square in part hides the frame's side
        // between y 138 and 202 behind each symbol.
        part(painter, alpha, 100.0, "capacitor", electric)
        part(painter, alpha, 300.0, "coil", magnetic)
        // The plate signs flip with the voltage sign and fade with its size relative to
        // model.voltage, vanishing at each zero crossing.
        painter.text(
            if (voltage >= 0) "+" else "−",
            65.0,
            135.0,
            24.0,
            color = electric,
            alpha = alpha * (voltage / model.voltage).absoluteValue,
        )
        painter.text(
            if (voltage >= 0) "−" else "+",
            65.0,
            205.0,
            24.0,
            color = electric,
            alpha = alpha * (voltage / model.voltage).absoluteValue,
        )
        // The arrow is scaled so that a current of voltage over characteristic impedance gives 50
        // units; a negative current points it left.
        lessonVector(
            painter,
            200.0,
            100.0,
            current / (model.voltage / model.characteristicImpedance) * 50.0,
            0.0,
            total,
            alpha,
        )
        energyBar(painter, alpha, 100.0, state[2], "elektrisches Feld", electric)
        energyBar(painter, alpha, 300.0, state[3], "Magnetfeld", magnetic)
        painter.chip("Ideales LC: Feldenergie bleibt gleich", 200.0, 392.0, 340.0, total, alpha)
    }

    private fun part(
        painter: StagePainter,
        alpha: Double,
        x: Double,
        symbol: String,
        color: Int,
    ) {
        painter.fill(painter.rect(x - 32.0, 138.0, 64.0, 64.0), StageColors.night, alpha)
        lessonSymbol(painter, symbol, x, 170.0, 65.0, PI / 2, color, alpha)
        painter.stroke(painter.line(x, 130.0, x, 170.0 - lead), StageColors.copper, 2.5, alpha)
        painter.stroke(painter.line(x, 170.0 + lead, x, 210.0), StageColors.copper, 2.5, alpha)
    }

    private fun energyBar(
        painter: StagePainter,
        alpha: Double,
        x: Double,
        energy: Double,
        label: String,
        color: Int,
    ) {
        // Bar height is the energy as a fraction of initialEnergy times 80, growing upward from y
        // 330; a full store gives an 80-unit bar.
        val height = energy / model.initialEnergy * 80.0
        painter.fill(
            painter.rect(x - 24.0, 330.0 - height, 48.0, height, 5.0),
            StageColors.alpha(color, 0.65),
            alpha,
        )
        painter.text(label, x, 353.0, 12.0, color = color, alpha = alpha)
    }

    private fun damping(painter: StagePainter, alpha: Double) {
        if (alpha <= 0.003) return
        val active = lossy
        axis(painter, 35.0, 365.0, 205.0, alpha)
        val path: Path = painter.path()
        // The 121 samples spread six periods of the lossy circuit across 330 units, with ±voltage
        // mapped to ±90 around y 205.
        for (step in 0 until 121) {
            val progress = step / 120.0
            val x = (35.0 + 330.0 * progress).toFloat()
            val voltage = active.state(progress * 6.0 / active.frequency, true, sample)[0]
            val y = (205.0 - voltage / active.voltage * 90.0).toFloat()
            if (step == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        painter.stroke(path, electric, 2.5, alpha, null)
        // Energy left after three periods as a fraction of the start. The green part of the bar is
        // 280 times this fraction and the rest is drawn in the proton colour. This call overwrites
        // state, which exchange also reads.
        val relative = 3.0 / active.frequency
        active.state(relative, true, state)
        val remaining = (state[2] + state[3]) / active.initialEnergy
        painter.fill(painter.rect(60.0, 320.0, 280.0 * remaining, 18.0, 4.0), total, alpha)
        painter.fill(
            painter.rect(60.0 + 280.0 * remaining, 320.0, 280.0 * (1.0 - remaining), 18.0, 4.0),
            StageColors.alpha(StageColors.proton, 0.65),
            alpha,
        )
        painter.text(
            "Feldenergie → Wärme",
            200.0,
            360.0,
            15.0,
            color = StageColors.nightInk,
            alpha = alpha,
        )
        painter.chip("Verluste dämpfen die Schwingung", 200.0, 390.0, 320.0, StageColors.proton, alpha)
    }

    /**
     * Fixed schematic of reactance against frequency; none of its plotted values come from model.
     */
    private fun frequency(painter: StagePainter, alpha: Double) {
        if (alpha <= 0.003) return
        painter.stroke(
            painter.polyline(frequencyFrame),
            StageColors.nightMuted,
            1.5,
            alpha,
        )
        val inductivePath: Path = painter.path()
        // XL rises linearly from 0.25 to 2.5 plot units across the width, each unit 90 pixels up
        // from y 300.
        for (step in 0 until 121) {
            val relative = step / 120.0
            val x = (50.0 + 300.0 * relative).toFloat()
            val y = (300.0 - (relative * 2.25 + 0.25) * 90.0).toFloat()
            if (step == 0) inductivePath.moveTo(x, y) else inductivePath.lineTo(x, y)
        }
        painter.stroke(inductivePath, magnetic, 2.5, alpha, null)
        val capacitivePath: Path = painter.path()
        for (step in 0 until 121) {
            val relative = step / 120.0
            // XC is the reciprocal of the same value, so the curves meet where it equals 1:
            // relative 1/3, x 150, y 210, the dot drawn below. The clamp to 2.25 keeps the steep
            // left end near the frame top at 95.
            val capacitive = 1.0 / (relative * 2.25 + 0.25)
            val x = (50.0 + 300.0 * relative).toFloat()
            val y = (300.0 - capacitive.coerceAtMost(2.25) * 90.0).toFloat()
            if (step == 0) capacitivePath.moveTo(x, y) else capacitivePath.lineTo(x, y)
        }
        painter.stroke(capacitivePath, electric, 2.5, alpha, null)
        painter.fill(painter.circle(150.0, 210.0, 6.0), total, alpha)
        painter.text("XL", 325.0, 90.0, color = magnetic, alpha = alpha)
        painter.text("XC", 75.0, 100.0, color = electric, alpha = alpha)
        painter.text("f₀ ≈ 100 Hz", 190.0, 190.0, color = total, alpha = alpha)
        painter.mathText("L = 0,1 unit(H)", 105.0, 335.0, 17.0, StageColors.nightInk, alpha = alpha)
        painter.mathText("C = 25,3 unit(\u00B5F)", 295.0, 335.0, 17.0, StageColors.nightInk, alpha = alpha)
        painter.chip("f₀ = 1 / (2π \u00B7 √(L \u00B7 C))", 200.0, 380.0, 285.0, total, alpha)
    }

    private fun series(painter: StagePainter, alpha: Double) {
        if (alpha <= 0.003) return
        axis(painter, 40.0, 360.0, 300.0, alpha)
        val path: Path = painter.path()
        // Sweeps 0.4 to 1.6 times frequency, so relative 0.5 lands exactly on frequency at x 200,
        // under the dashed marker. Normalising by peakCurrent puts the peak 190 units up.
        for (step in 0 until 121) {
            val relative = step / 120.0
            val x = (40.0 + 320.0 * relative).toFloat()
            val frequency = model.frequency * (relative * 1.2 + 0.4)
            val y = (300.0 - model.current(frequency) / model.peakCurrent * 190.0).toFloat()
            if (step == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        painter.stroke(path, total, 3.0, alpha, null)
        painter.stroke(
            painter.line(200.0, 110.0, 200.0, 300.0),
            StageColors.nightMuted,
            1.0,
            alpha,
            dash44,
        )
        painter.text("I maximal", 200.0, 88.0, 17.0, 700, color = total, alpha = alpha)
        painter.text("f₀", 200.0, 325.0, color = total, alpha = alpha)
        painter.text("kleinere Frequenz", 93.0, 345.0, 11.0, color = StageColors.nightMuted, alpha = alpha)
        painter.text("größere Frequenz", 307.0, 345.0, 11.0, color = StageColors.nightMuted, alpha = alpha)
        painter.text("Bei Resonanz", 200.0, 360.0, 13.0, color = total, alpha = alpha)
        painter.mathChip("Z = R", 105.0, 395.0, 170.0, total, alpha)
        painter.mathChip("I = U / R", 295.0, 390.0, 170.0, total, alpha)
    }

    private fun overvoltage(painter: StagePainter, alpha: Double) {
        if (alpha <= 0.003) return
        // These lengths are fixed, not taken from the model. The 10-unit source arrow beside two
        // opposed 200-unit arrows shows the factor of 20 written next to them.
        lessonVector(painter, 90.0, 300.0, 10.0, 0.0, total, alpha)
        lessonVector(painter, 150.0, 300.0, 0.0, 200.0, magnetic, alpha)
        lessonVector(painter, 210.0, 100.0, 0.0, -200.0, electric, alpha)
        painter.text("U = 10 V", 100.0, 330.0, 15.0, color = total, alpha = alpha)
        painter.text("UL = 200 V", 290.0, 150.0, 15.0, color = magnetic, alpha = alpha)
        painter.text("UC = 200 V", 290.0, 265.0, 15.0, color = electric, alpha = alpha)
        painter.mathText("Q = 20", 290.0, 330.0, 18.0, total, alpha = alpha)
        painter.mathChip("U_L = U_C = Q \u00B7 U", 200.0, 382.0, 300.0, total, alpha)
    }

    private fun bandwidth(painter: StagePainter, alpha: Double) {
        if (alpha <= 0.003) return
        val active = lossy
        axis(painter, 45.0, 355.0, 300.0, alpha)
        val sharpPath: Path = painter.path()
        // Both curves cover 0.8 to 1.2 of their own resonance frequency and are each divided by
        // their own peakCurrent. Their peaks therefore reach the same height, and only their
        // widths differ.
        for (step in 0 until 121) {
            val relative = step / 120.0
            val x = (45.0 + 310.0 * relative).toFloat()
            val frequency = model.frequency * (relative * 0.4 + 0.8)
            val y = (300.0 - model.current(frequency) / model.peakCurrent * 180.0).toFloat()
            if (step == 0) sharpPath.moveTo(x, y) else sharpPath.lineTo(x, y)
        }
        painter.stroke(sharpPath, total, 2.5, alpha, null)
        val broadPath: Path = painter.path()
        for (step in 0 until 121) {
            val relative = step / 120.0
            val x = (45.0 + 310.0 * relative).toFloat()
            val frequency = active.frequency * (relative * 0.4 + 0.8)
            val y = (300.0 - active.current(frequency) / active.peakCurrent * 180.0).toFloat()
            if (step == 0) broadPath.moveTo(x, y) else broadPath.lineTo(x, y)
        }
        painter.stroke(broadPath, StageColors.proton, 2.5, alpha, null)
        // Height of 1/√2 of the normalised peak, about y 172.7.
        val halfPowerY = 300.0 - 180.0 / sqrt(2.0)
        // Inverts the sweep's x mapping: a half-power frequency at 0.975 of frequency gives x = 45
        // + 0.175 · 775 ≈ 180.6. Only the base model's band is bracketed.
        val left = 45.0 + (model.lowerHalfPowerFrequency / model.frequency - 0.8) * 310.0 / 0.4
        val right = 45.0 + (model.upperHalfPowerFrequency / model.frequency - 0.8) * 310.0 / 0.4
        painter.stroke(
            painter.line(45.0, halfPowerY, 355.0, halfPowerY),
            StageColors.nightMuted,
            1.0,
            alpha,
            dash44,
        )
        // Bracket marking the bandwidth between the half-power frequencies
        val bracket: Path = painter.path()
        // Each side drops from the half-power line to y 310, just below the axis.
        bracket.moveTo(left.toFloat(), halfPowerY.toFloat())
        bracket.lineTo(left.toFloat(), 310f)
        bracket.lineTo(right.toFloat(), 310f)
        bracket.lineTo(right.toFloat(), halfPowerY.toFloat())
        painter.stroke(
            bracket,
            total,
            1.5,
            alpha,
        )
        painter.text("70,7 %", 80.0, halfPowerY - 15.0, 12.0, color = StageColors.nightMuted, alpha = alpha)
        painter.text("Q = 20", 250.0, 130.0, color = total, alpha = alpha)
        painter.text("Q = 5", 310.0, 240.0, color = StageColors.proton, alpha = alpha)
        painter.text("Jeweils auf den Höchstwert normiert", 200.0, 335.0, 12.0, color = StageColors.nightMuted, alpha = alpha)
        painter.text("Bandbreite für den grünen Kreis", 200.0, 357.0, 12.0, color = total, alpha = alpha)
        painter.mathChip("b = f_0 / Q \u2248 5 unit(Hz)", 200.0, 390.0, 305.0, total, alpha)
    }

    private fun parallel(painter: StagePainter, alpha: Double) {
        if (alpha <= 0.003) return
        lessonSymbol(painter, "coil", 110.0, 195.0, 90.0, color = magnetic, alpha = alpha)
        lessonSymbol(painter, "capacitor", 290.0, 195.0, 90.0, color = electric, alpha = alpha)
        // Independent of the model: the arrow swings ±180 units with a period of 2π/1.5 ≈ 4.2 time
        // units.
        val oscillation = 180.0 * sin(time * 1.5)
        lessonVector(painter, 110.0, 105.0, oscillation, 0.0, total, alpha)
        painter.text(branchLabel, 200.0, 285.0, 16.0, color = total, alpha = alpha)
        painter.text(sourceLabel, 200.0, 323.0, 16.0, color = StageColors.nightInk, alpha = alpha)
        painter.mathText("Q = 20", 200.0, 75.0, 18.0, total, alpha = alpha)
        painter.mathChip("text(Kreisstrom) = 20 \u00D7 text(Netzstrom)", 200.0, 375.0, 365.0, total, alpha)
    }

    private fun radio(painter: StagePainter, alpha: Double) {
        if (alpha <= 0.003) return
        axis(painter, 35.0, 365.0, 290.0, alpha)
        val path: Path = painter.path()
        for (step in 0 until 121) {
            val relative = step / 120.0
            val x = (35.0 + 330.0 * relative).toFloat()
            // Sweeps 0.6 to 1.4 times frequency, so x 200 is the peak, x 80 is about 0.71 times it
            // and x 320 about 1.29 times it.
            val frequency = model.frequency * (relative * 0.8 + 0.6)
            val y = (290.0 - model.current(frequency) / model.peakCurrent * 180.0).toFloat()
            if (step == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        painter.stroke(path, total, 2.5, alpha, null)
        for (index in 0..2) {
            val x = stationX[index]
            // Only index 1 is drawn as tuned, with a taller, thicker amber line and an amber
            // title.
            val tuned = index == 1
            painter.stroke(
                painter.line(x, 290.0, x, if (tuned) 110.0 else 230.0),
                if (tuned) StageColors.amber else StageColors.nightMuted,
                if (tuned) 4.0 else 2.0,
                alpha,
            )
            painter.text(
                stationTitles[index],
                x,
                320.0,
                12.0,
                color = if (tuned) StageColors.amber else StageColors.nightMuted,
                alpha = alpha,
            )
        }
        painter.chip("Hier auf Sender B abgestimmt", 200.0, 375.0, 290.0, total, alpha)
    }

    /**
     * Static recap; nothing here reads the model, time or the buffers.
     */
    private fun summary(painter: StagePainter, alpha: Double) {
        if (alpha <= 0.003) return
        painter.chip("Feldenergie pendelt zwischen L und C", 200.0, 105.0, 350.0, electric, alpha)
        painter.chip("f₀ = 1 / (2π \u00B7 √(L \u00B7 C))", 200.0, 180.0, 350.0, total, alpha)
        painter.chip("Hohe Güte → schmale Bandbreite", 200.0, 255.0, 350.0, magnetic, alpha)
    }
}

/**
 * Exposes the object typed as the StageDrawing interface.
 */
val resonanceStage: StageDrawing = ResonanceStage
