package at.melratec.pro.lernbilder

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Geometry of one generator: angle is the rotor angle (0 → 2π = one
 * full cycle).
 *
 * - Normalised flux Φ/Φ_max = cos(θ)
 * - Normalised voltage U/U_max = sin(θ)
 *   At θ=π/2 and θ=3π/2 the change of flux is at its maximum → |U| is max,
 *   at θ=0 / π the flux does not change → U=0.
 * - Projected winding-width fraction = |sin(θ)|.
 */
class ACGeneratorDiagram(val angle: Double) {
    val normalizedFlux: Double get() = cos(angle)
    val normalizedVoltage: Double get() = sin(angle)
    /**
     * The absolute value keeps the fraction in 0..1 on both half-turns; θ = 3π/2 gives 1, not −1.
     */
    val projectedWidthFraction: Double get() = abs(sin(angle))
}
