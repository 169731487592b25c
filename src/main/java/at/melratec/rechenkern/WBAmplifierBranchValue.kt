/*
 * Holds a branch value with its gradient and directional gradient.
 */
package at.melratec.rechenkern

data class WBAmplifierBranchValue(
    val value: Double,
    val gradient: DoubleArray,
    val directionalGradient: DoubleArray,
)
