/*
 * Ohm's-law helpers for the DC lesson. They return null instead of throwing whenever an input is
 * non-finite or out of range, or when the result overflows to infinity or NaN.
 */
package at.melratec.pro.lernbilder

/** Formeln und physikalische Grenzen für den Gleichstrom-Lernweg. */
internal object DCFoundationLessonModel {
    fun current(voltage: Double, resistance: Double): Double? =
        if (
            !voltage.isFinite() ||
            !resistance.isFinite() ||
            resistance <= 0.0
        ) {
            null
        } else finite(voltage / resistance)

    fun series(resistances: List<Double>): Double? =
        if (
            resistances.isEmpty() ||
            resistances.any { !it.isFinite() || it <= 0.0 }
        ) {
            null
        } else finite(resistances.sumOf { it })

    fun parallel(resistances: List<Double>): Double? =
        if (
            resistances.isEmpty() ||
            resistances.any { !it.isFinite() || it <= 0.0 }
        ) {
            null
        } else {
            val smallest = resistances.min()
            // Dividing by the smallest resistor keeps every term in (0, 1], so the sum is at least
            // 1 and the result never exceeds the smallest resistor. Example: 10 and 40 Ω give 10 /
            // 1.25 = 8 Ω.
            finite(smallest / resistances.sumOf { smallest / it })
        }

    /**
     * Signs are not checked here, unlike in energyJoules.
     */
    fun power(voltage: Double, current: Double): Double? =
        if (voltage.isFinite() && current.isFinite()) {
            finite(voltage * current)
        } else null

    fun energyJoules(power: Double, seconds: Double): Double? =
        if (
            !power.isFinite() ||
            power < 0 ||
            !seconds.isFinite() ||
            seconds < 0
        ) {
            null
        } else finite(power * seconds)

    /** Liefert den Wert nur, wenn er endlich ist, sonst null. */
    private fun finite(value: Double): Double? = value.takeIf { it.isFinite() }
}
