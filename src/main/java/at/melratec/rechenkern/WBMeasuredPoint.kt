/*
 * Immutable record of one sample: its indices, time, delta, role, event and named measurements.
 */
package at.melratec.rechenkern

data class WBMeasuredPoint(
    val sampleIndex: Long,
    val macrostepIndex: Long,
    val time: Double,
    val delta: Double,
    val role: WBTimeRole,
    val event: Long,
    val measurements: Map<String, WBMeasurement>,
)
