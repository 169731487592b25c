package at.melratec.rechenkern

/**
 * Example: 30 W on a 60 W lamp gives brightness 0.5. At 90 W it clamps to 1.0 and is overloaded.
 * Exactly 60 W stays within the 1e-9 tolerance.
 */
data class WBLampReading(
    /** Voltage across the lamp. */
    val voltage: Double,
    /** Current through the lamp. */
    val current: Double,
    /** Power consumed. */
    val power: Double,
    /** Rated power. */
    val ratedPower: Double,
    /** Explicit emission, overriding the power-based brightness. */
    val emission: Double? = null,
) {
    /** Power relative to the rated power. */
    val powerFraction: Double get() = power / ratedPower

    /** Brightness clamped to 0…1; an explicit emission takes precedence over the power fraction. */
    val brightness: Double get() = minOf(1.0, maxOf(0.0, emission ?: powerFraction))

    /** Overload: more than the rated power (with a tiny tolerance), only without an explicit emission. */
    val overloaded: Boolean get() = emission == null && power > ratedPower * 1.000000001
}
