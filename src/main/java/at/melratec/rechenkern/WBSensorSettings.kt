/*
 * Reads a sensor part's parameters once, at construction. It checks the quantity, the order of the
 * thresholds and the supply hysteresis bounds, and throws WBError on invalid input. powered
 * delegates supply switching to WBVoltageHysteresis.
 */
package at.melratec.rechenkern

class WBSensorSettings(p: WBPart) {
    val quantity: WBEnvironmentalQuantity
    val activeBelow: Boolean
    val value: Double
    val lower: Double
    val upper: Double
    val supplyOn: Double
    val supplyOff: Double

    init {
        quantity = WBEnvironmentalQuantity.entries
            .firstOrNull { it.name == p.parameters["quantity"] }
            ?: throw WBError("invalidParameter", "Sensor")
        activeBelow = p.parameters["activeBelow"] as? Boolean
            ?: throw WBError("invalidParameter", "Sensor")
        value = p.number("environment")
        lower = p.number("lowerThreshold")
        upper = p.number("upperThreshold")
        supplyOn = p.number("supplyOn")
        supplyOff = p.number("supplyOff")
        // Value and both thresholds must each pass the quantity's own range check.
        listOf(value, lower, upper).forEach(quantity::validate)
        wbCheck(lower < upper, "invalidParameter", "Schaltschwellen")
        // Off must lie below on, and on may be at most 10,000; for example on 12 with off 9
        // passes.
        wbCheck(
            supplyOff > 0 && supplyOn > supplyOff && supplyOn <= 10_000,
            "invalidParameter",
            "Versorgungsschwellen"
        )
    }

    fun powered(voltage: Double, previous: Boolean) =
        WBVoltageHysteresis.active(voltage, supplyOn, supplyOff, previous)
}
