/*
 * Tracks a sensor's supply state and its hysteresis-switched output, and records the time of the
 * last output change.
 */
package at.melratec.rechenkern

/** Sensor-Hysterese; ohne Versorgung ist der Ausgang inaktiv. */
data class WBSensorControl(
    var powered: Boolean = false,
    var outputActive: Boolean = false,
    var lastTransition: Double? = null
) {
    fun update(
        powered: Boolean,
        value: Double,
        lower: Double,
        upper: Double,
        activeBelow: Boolean,
        time: Double
    ) {
        val previous = outputActive
        this.powered = powered
        // Between lower and upper the previous output is kept; with lower 10, upper 20 and value
        // 15 nothing changes.
        outputActive = when {
            !powered -> false
            value <= lower -> activeBelow
            value >= upper -> !activeBelow
            else -> outputActive
        }
        if (previous != outputActive) lastTransition = time
    }
}
