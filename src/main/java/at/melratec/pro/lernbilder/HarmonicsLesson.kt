package at.melratec.pro.lernbilder

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/** OBERSCHWINGUNGEN — Grundwelle plus 3., 5. und 7. Ordnung, Zerhacker, Oberwellen in Drehstroemen und Netzrueckwirkung. */
internal object HarmonicsLesson {
    val orders = intArrayOf(1, 3, 5, 7)
    val peaks = doubleArrayOf(1.0, 0.30, 0.15, 0.10)
    private const val TWO_PI = 2.0 * PI

    fun sum(angle: Double): Double =
        orders.indices.sumOf { peaks[it] * sin(orders[it] * angle) }

    /**
     * With the default peaks this is 1.1225, so rms ≈ 0.749 and distortionFactor ≈ 0.944.
     */
    private fun squares(): Double = peaks.sumOf { it * it }

    /** Effektivwert = Wurzel aus der halben Summe der Spitzenwerte zum Quadrat. */
    val rms: Double
        get() = sqrt(squares() / 2.0)

    /** Grundschwingungsgehalt: Spitzenwert der Grundwelle (1,0) bezogen auf die Wurzel der Quadratsumme aller Spitzenwerte. */
    val distortionFactor: Double
        get() = 1.0 / sqrt(squares())

    /** Phasenanschnitt: der Sinus wird in jeder Halbwelle erst ab dem Winkel alpha durchgelassen. */
    fun chopped(angle: Double, alpha: Double = PI / 2.0): Double {
        // Kotlin's % keeps the dividend's sign, so the added TWO_PI maps negative angles into [0,
        // 2π) as well.
        val reduced = ((angle % TWO_PI) + TWO_PI) % TWO_PI
        // reduced % PI is the position within the current half-wave, so both half-waves are cut at
        // the same alpha.
        return if (reduced % PI >= alpha) sin(reduced) else 0.0
    }

    /** Widerstandslast: RMS = Nennspannung mal Wurzel((pi-alpha+sin(2alpha)/2)/pi). */
    fun dimmerRMSRatio(alpha: Double): Double =
        sqrt(max(0.0, (PI - alpha + sin(2.0 * alpha) / 2.0) / PI))

    /** Strangstrom der Ordnung `order` in Phase `phase`; die drei Phasen sind um 120° versetzt. */
    fun phaseCurrent(angle: Double, phase: Int, order: Int, rms: Double): Double =
        sqrt(2.0) * rms * sin(order * (angle - phase * 2.0 * PI / 3.0))

    fun neutral(angle: Double, order: Int, rms: Double): Double =
        (0..2).sumOf { phaseCurrent(angle, it, order, rms) }

    class BridgeSamples(
        val time: DoubleArray,
        val voltage: DoubleArray,
        val current: DoubleArray,
        val capacitorCurrent: DoubleArray,
    ) {
        val count: Int get() = time.size
    }

    /** Brückengleichrichter mit Glättungskondensator: 30 Netzperioden werden mit Euler-Schritten
     *  simuliert, gespeichert wird die letzte. */
    val bridge: BridgeSamples by lazy { bridgeSamples() }

    fun bridgeSamples(step: Double = 2.0e-5): BridgeSamples {
        // By default this gives 1000 samples per 20 ms period at 50 Hz. delta is recomputed so
        // count × delta is exactly one period.
        val count = (0.02 / step).roundToLong().toInt()
        val delta = 0.02 / count
        val time = DoubleArray(count)
        val voltage = DoubleArray(count)
        val current = DoubleArray(count)
        val capacitor = DoubleArray(count)
        val capacitance = 0.0001
        val resistance = 10.0
        var vc = 0.0
        val total = count * 30
        for (sample in 0 until total) {
            val theta = TWO_PI * 50.0 * ((sample + 1) * delta)
            val supply = 12.0 * abs(sin(theta))
            val euler = delta / capacitance
            // 0.101 = Leitwert des Vorwiderstands plus Leitwert der Last
            val conducting = (vc + euler * supply / resistance) / (1.0 + euler * 0.101)
            // If the implicit step would lift the capacitor above the rectified supply, the diodes
            // block. The capacitor then discharges through the load alone, with 0.1 s = 1000 Ω ×
            // 100 µF.
            val next = if (conducting <= supply) conducting else vc / (1.0 + delta / 0.1)
            val load = max(0.0, (supply - next) / resistance)
            // Only the 30th period is kept, after the capacitor has charged up from 0 V.
            if (sample >= count * 29) {
                val i = sample - count * 29
                time[i] = (i + 1) * delta
                voltage[i] = next
                current[i] = load * if (sin(theta) >= 0.0) 1.0 else -1.0
                capacitor[i] = capacitance * (next - vc) / delta
            }
            vc = next
        }
        return BridgeSamples(time, voltage, current, capacitor)
    }
}
