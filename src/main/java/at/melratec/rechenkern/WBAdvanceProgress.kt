/*
 * Reports how far an advance got toward its requested end time, and whether work limits stopped
 * it.
 */
package at.melratec.rechenkern

import kotlin.math.max
import kotlin.math.ulp

data class WBAdvanceProgress(
    val startTime: Double,
    val requestedEndTime: Double,
    val reachedEndTime: Double,
    val workLimited: Boolean = false,
) {
    val remainingDuration: Double
        get() = max(0.0, requestedEndTime - reachedEndTime)

    val reachedRequestedEnd: Boolean
        get() {
            // Tolerance is 32 ulps of the larger time, floored at 1e-12; near 1.0 the ulp term is
            // about 7e-15, so 1e-12 applies.
            val tolerance = max(
                1e-12, 32.0 * max(
                    requestedEndTime.ulp,
                    reachedEndTime.ulp,
                )
            )
            return remainingDuration <= tolerance
        }
}
