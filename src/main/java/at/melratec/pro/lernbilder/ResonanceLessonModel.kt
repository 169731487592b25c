/*
 * Models a series RLC circuit from four constructor values. All derived properties are recomputed
 * on every read. The properties give resonance, impedance, quality, bandwidth and the half-power
 * edges. current gives the steady-state current amplitude at a drive frequency, and state gives
 * the free oscillation of a capacitor charged to voltage. withResistance copies the model with a
 * new resistance.
 */
package at.melratec.pro.lernbilder

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

class ResonanceLessonModel(
    val inductance: Double,
    val capacitance: Double,
    val resistance: Double,
    val voltage: Double,
) {
    val angularFrequency: Double
        get() = 1.0 / sqrt(inductance * capacitance)

    val frequency: Double
        get() = angularFrequency / (2.0 * PI)

    val characteristicImpedance: Double
        get() = sqrt(inductance / capacitance)

    val quality: Double
        get() = characteristicImpedance / resistance

    val bandwidth: Double
        get() = resistance / (2.0 * PI * inductance)

    /**
     * At resonance the reactances cancel and only resistance remains, so current reaches this
     * value there.
     */
    val peakCurrent: Double
        get() = voltage / resistance

    val initialEnergy: Double
        get() = 0.5 * capacitance * voltage * voltage

    /**
     * These are the edges where current falls to peakCurrent/√2; upper minus lower equals
     * bandwidth.
     */
    val lowerHalfPowerFrequency: Double
        get() =
            (sqrt(resistance * resistance + 4.0 * inductance / capacitance) - resistance) /
                (4.0 * PI * inductance)

    val upperHalfPowerFrequency: Double
        get() =
            (sqrt(resistance * resistance + 4.0 * inductance / capacitance) + resistance) /
                (4.0 * PI * inductance)

    fun current(frequency: Double): Double {
        // Zero or negative frequency yields 0 rather than dividing by a zero omega.
        if (frequency <= 0) return 0.0
        val omega = 2.0 * PI * frequency
        val reactance = omega * inductance - 1.0 / (omega * capacitance)
        return voltage / hypot(resistance, reactance)
    }

    fun withResistance(value: Double) =
        ResonanceLessonModel(inductance, capacitance, value, voltage)

    /**
     * At time 0, vc equals voltage and il is zero; il is the capacitor's discharge current. This
     * needs alpha below angularFrequency and out with at least four slots. The slots are filled
     * with vc, il, capacitor energy and inductor energy, and the same array is returned. Without
     * losses the two energies always sum to initialEnergy.
     */
    fun state(time: Double, lossy: Boolean, out: DoubleArray): DoubleArray {
        val alpha = if (lossy) resistance / (2.0 * inductance) else 0.0
        val damped = sqrt(angularFrequency * angularFrequency - alpha * alpha)
        val envelope = exp(-alpha * time)
        val vc =
            voltage *
                envelope *
                (cos(damped * time) + (alpha / damped) * sin(damped * time))
        val il = voltage / (inductance * damped) * envelope * sin(damped * time)
        out[0] = vc
        out[1] = il
        out[2] = 0.5 * capacitance * vc * vc
        out[3] = 0.5 * inductance * il * il
        return out
    }
}
