package at.melratec.rechenkern

/** Zustand des ausgewählten Sensors. */
data class WBSensorReading(
    val quantity: WBEnvironmentalQuantity,
    val value: Double,
    val supplyVoltage: Double,
    val powered: Boolean,
    val outputActive: Boolean,
    val lastTransition: Double?
)
