/*
 * Records an accepted step: both half points, width, next width, error, attempts.
 */
package at.melratec.rechenkern

data class WBAcceptedStep(
    val leftHalf: WBPhysicalPoint,
    val rightHalf: WBPhysicalPoint,
    val width: Double,
    val nextWidth: Double,
    val normalizedError: Double,
    val attempts: Int,
)
