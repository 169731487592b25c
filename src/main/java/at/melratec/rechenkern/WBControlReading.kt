/*
 * Snapshot of voltages and activity flags; nextDeadline and lastTransition are nullable, so
 * readers must handle null.
 */
package at.melratec.rechenkern

data class WBControlReading(
    val supplyVoltage: Double,
    val inputVoltage: Double,
    val powered: Boolean,
    val inputActive: Boolean,
    val outputActive: Boolean,
    val nextDeadline: Double?,
    val lastTransition: Double?,
)
