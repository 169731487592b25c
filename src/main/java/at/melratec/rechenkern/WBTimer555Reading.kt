/*
 * Holds one 555 timer snapshot: powered, outputHigh and discharging flags, six voltages, and a
 * lastTransition that may be null.
 */
package at.melratec.rechenkern

data class WBTimer555Reading(
    val powered: Boolean,
    val outputHigh: Boolean,
    val discharging: Boolean,
    val supplyVoltage: Double,
    val triggerVoltage: Double,
    val resetVoltage: Double,
    val controlVoltage: Double,
    val thresholdVoltage: Double,
    val outputVoltage: Double,
    val lastTransition: Double?
)
