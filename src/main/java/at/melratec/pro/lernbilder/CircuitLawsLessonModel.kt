package at.melratec.pro.lernbilder

import java.math.BigDecimal
import kotlin.math.exp
import kotlin.math.expm1
import kotlin.math.sqrt

/** Readings for the interactive DC-network and RC lessons. */
object CircuitLawsLessonModel {
    data class NetworkReading(
        val equivalentResistance: Double,
        val sourceCurrent: Double,
        val seriesVoltage: Double,
        val branchVoltage: Double,
        val branchCurrentA: Double,
        val branchCurrentB: Double,
    )

    /** Values driving the RC capacitor-charging lesson. */
    data class RCReading(
        val timeConstant: Double,
        val capacitorVoltage: Double,
        val resistorVoltage: Double,
        val current: Double,
        val storedEnergy: Double,
    )

    /**
     * Resolves an ideal source, series element, and parallel two-branch network
     * without caller-side arithmetic. The source and series element define a common
     * branch current; the equivalent parallel branch receives the remaining source
     * voltage.
     */
    fun network(
        sourceVoltage: Double,
        seriesResistance: Double,
        branchResistanceA: Double,
        branchResistanceB: Double,
    ): NetworkReading? {
        if (!sourceVoltage.isFinite()) return null
        /**
         * A null or non-positive equivalent is rejected, so the later divisions by the total stay
         * positive.
         */
        val parallel = DCFoundationLessonModel.parallel(
            listOf(branchResistanceA, branchResistanceB),
        )?.takeIf { it > 0.0 } ?: return null
        val total = DCFoundationLessonModel.series(listOf(seriesResistance, parallel))
            ?.takeIf { it > 0.0 } ?: return null
        val current = DCFoundationLessonModel.current(sourceVoltage, total) ?: return null
        val seriesVoltage = voltageShare(sourceVoltage, current, seriesResistance, total)
        val branchVoltage = voltageShare(sourceVoltage, current, parallel, total)
        /**
         * Both voltages must be finite before the branch currents are derived from them.
         */
        if (!seriesVoltage.isFinite() || !branchVoltage.isFinite()) return null
        val currentA = DCFoundationLessonModel.current(branchVoltage, branchResistanceA)
            ?: return null
        val currentB = DCFoundationLessonModel.current(branchVoltage, branchResistanceB)
            ?: return null
        return NetworkReading(
            equivalentResistance = total,
            sourceCurrent = current,
            seriesVoltage = seriesVoltage,
            branchVoltage = branchVoltage,
            branchCurrentA = currentA,
            branchCurrentB = currentB,
        )
    }

    /**
     * Capacitor charging state at [time]: U_C(t) = U_E + (U_0 − U_E)·exp(−t/τ)
     * with τ = R·C.
     *
     * Returns null for non-finite inputs, non-positive resistance or capacitance,
     * negative time, or results that are not finite.
     */
    fun rc(
        sourceVoltage: Double,
        initialCapacitorVoltage: Double,
        resistance: Double,
        capacitance: Double,
        time: Double,
    ): RCReading? {
        if (!sourceVoltage.isFinite() || !initialCapacitorVoltage.isFinite()) return null
        if (!resistance.isFinite() || resistance <= 0.0) return null
        if (!capacitance.isFinite() || capacitance <= 0.0) return null
        if (!time.isFinite() || time < 0.0) return null
        val tau = resistance * capacitance
        // R·C can overflow to infinity or underflow to zero even when both factors are valid.
        if (!tau.isFinite() || tau <= 0.0) return null
        val exponent = -(time / tau)
        val stateExponential = exp(exponent)
        // Computes 1 − exp(−t/τ) directly. For t/τ = 1e-10, subtracting exp(−t/τ) from 1 would
        // lose most digits, while expm1 returns about 1e-10.
        val driveFraction = -expm1(exponent)
        val voltageDifference = sourceVoltage - initialCapacitorVoltage
        val voltage = when {
            // At time = 0 the capacitor still holds its initial voltage.
            time == 0.0 -> initialCapacitorVoltage
            // Here UE − U0 overflowed, for example 1e308 − (−1e308), so each voltage is weighted
            // on its own.
            !voltageDifference.isFinite() ->
                initialCapacitorVoltage * stateExponential + sourceVoltage * driveFraction
            // Both branches give U_C, each using the multiplier that is at most 0.5. Example: U0 =
            // 0, UE = 10 V, t = τ gives 10 − 10·0.368 ≈ 6.32 V.
            stateExponential > 0.5 ->
                fused(voltageDifference, driveFraction, initialCapacitorVoltage)
            else -> fused(-voltageDifference, stateExponential, sourceVoltage)
        }
        val resistorVoltage = if (voltageDifference.isFinite()) {
            voltageDifference * stateExponential
        } else {
            // The difference overflowed, so scale each voltage separately.
            sourceVoltage * stateExponential - initialCapacitorVoltage * stateExponential
        }
        if (!voltage.isFinite() || !resistorVoltage.isFinite()) return null
        val current = DCFoundationLessonModel.current(resistorVoltage, resistance) ?: return null
        // E = ½·C·U², computed as ½·(√C·|U|)².
        val rootTwiceEnergy = sqrt(capacitance) * kotlin.math.abs(voltage)
        val storedEnergy = 0.5 * rootTwiceEnergy * rootTwiceEnergy
        if (!storedEnergy.isFinite()) return null
        return RCReading(tau, voltage, resistorVoltage, current, storedEnergy)
    }

    /** Computes a·b + c with a single final rounding. */
    private fun fused(a: Double, b: Double, c: Double): Double =
        BigDecimal(a).multiply(BigDecimal(b)).add(BigDecimal(c)).toDouble()

    /**
     * Voltage across [branchResistance]: current times resistance when the total
     * voltage magnitude is at least the resistance, otherwise the divider ratio.
     */
    private fun voltageShare(
        totalVoltage: Double,
        current: Double,
        branchResistance: Double,
        totalResistance: Double,
    ): Double =
        if (kotlin.math.abs(totalVoltage) >= branchResistance) {
            current * branchResistance
        } else {
            // When |V| is below the resistance, V/total can underflow. The divider ratio still
            // yields a nonzero share.
            totalVoltage * (branchResistance / totalResistance)
        }
}
