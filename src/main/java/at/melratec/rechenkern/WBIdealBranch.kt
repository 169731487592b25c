/*
 * Branch between two endpoints with a variable index, resistance and inductance defaulting to
 * zero, and a constraint flag.
 */
package at.melratec.rechenkern

data class WBIdealBranch(
    val partID: String,
    val positive: WBEndpoint,
    val negative: WBEndpoint,
    val variable: Int,
    val resistance: Double = 0.0,
    val inductance: Double = 0.0,
    val isCurrentConstraint: Boolean = false,
)
