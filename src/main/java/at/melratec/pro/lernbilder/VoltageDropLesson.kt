package at.melratec.pro.lernbilder

import kotlin.math.max
import kotlin.math.sqrt

/**
 * Defaults: one conductor 30 / (56 · 1.5) ≈ 0.357 Ω, loop 0.714 Ω, drop ≈ 11.4 V, or 4.97 % of 230
 * V.
 */
data class VoltageDropLesson(
    val length: Double = 30.0,
    val area: Double = 1.5,
    val conductivity: Double = 56.0,
    val current: Double = 16.0,
    val supply: Double = 230.0
) {
    /** Widerstand eines einzelnen Leiters. */
    val oneConductorResistance: Double get() = length / (conductivity * area)
    /** Hin- und Rückleiter. */
    val loopResistance: Double get() = 2.0 * oneConductorResistance
    /** Einfacher Spannungsfall für rein ohmsche Last: ΔU = I · R_Schleife. */
    val singlePhaseDrop: Double get() = current * loopResistance
    val receivingVoltage: Double get() = supply - singlePhaseDrop
    val percentDrop: Double get() = 100.0 * singlePhaseDrop / supply
    /**
     * Loop resistance counts both conductors: 16² · 0.714 ≈ 183 W with the defaults.
     */
    val lineLoss: Double get() = current * current * loopResistance

    /** Längsanteil des Spannungsfalls: ΔU · cos φ. */
    fun longitudinalDrop(powerFactor: Double): Double = singlePhaseDrop * powerFactor
    /** Queranteil des Spannungsfalls: −ΔU · sin φ. */
    fun transverseDrop(powerFactor: Double): Double =
        -singlePhaseDrop * sqrt(max(0.0, 1.0 - powerFactor * powerFactor))

    /** Näherungswert für symmetrische Dreiphasenlast: ΔU = √3 · I · R_Leiter · cos φ. */
    fun threePhaseDrop(powerFactor: Double): Double =
        sqrt(3.0) * current * oneConductorResistance * powerFactor

    companion object {
        /**
         * Example: 230 V unloaded and 226 V at 10 A gives 0.4 Ω. A zero test current yields
         * Infinity or NaN, not an exception.
         */
        fun measuredLoopImpedance(unloaded: Double, loaded: Double, testCurrent: Double): Double =
            (unloaded - loaded) / testCurrent

        fun prospectiveCurrent(voltage: Double, loopImpedance: Double): Double =
            voltage / loopImpedance
    }
}
