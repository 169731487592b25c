/*
 * Holds one evaluated state of a logic part: power, input levels, the output state and voltages,
 * and two timing values.
 */
package at.melratec.rechenkern

data class WBLogicReading(
    val powered: Boolean,
    val inputs: List<Boolean>,
    val outputHigh: Boolean?,
    val supplyVoltage: Double,
    val signalVoltage: Double,
    val nextDeadline: Double?,
    val lastTransition: Double?,
    val complementVoltage: Double? = null,
    val outputBits: List<Boolean> = emptyList(),
    val outputVoltages: List<Double> = emptyList()
)
