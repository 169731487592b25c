/*
 * Holds one RC circuit's resistance, capacitance and supply. Construction throws unless R and C
 * are positive and the supply is non-negative. Everything derives from τ = R·C, and negative times
 * are treated as 0.
 */
package at.melratec.pro.lernbilder

/** Core RC formulas used by the capacitor lesson drawings. */
class CapacitorLessonModel(
    val resistance: Double = 1_000.0, // ohm
    val capacitance: Double = 100.0e-6, // farad
    val supply: Double = 5.0, // volt
) {
    init {
        require(resistance > 0 && capacitance > 0 && supply >= 0)
    }
    val timeConstant get() = resistance * capacitance
    /**
     * Using expm1 computes 1 − e^(−t/τ) without cancellation when t is small.
     */
    fun chargingVoltage(time: Double) = supply * -kotlin.math.expm1(-maxOf(0.0, time) / timeConstant)
    fun chargingCurrent(time: Double) = supply / resistance * kotlin.math.exp(-maxOf(0.0, time) / timeConstant)
    fun dischargingVoltage(time: Double) = supply * kotlin.math.exp(-maxOf(0.0, time) / timeConstant)
    fun dischargingCurrent(time: Double) = -dischargingVoltage(time) / resistance
    fun plateCharge(voltage: Double) = capacitance * kotlin.math.abs(voltage)
    fun energy(voltage: Double) = 0.5 * capacitance * voltage * voltage
}
