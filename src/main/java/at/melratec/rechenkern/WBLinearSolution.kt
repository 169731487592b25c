package at.melratec.rechenkern

data class WBLinearSolution(
    var value: DoubleArray,
    val rightNull: WBMatrix,
    val rank: Int,
    val backwardError: Double,
    val rcond: Double,
) {
    // The combination is determined when the coefficient is orthogonal to the right null space.
    fun unique(coefficient: DoubleArray): Boolean {
        // Tolerance is size × 64 × double epsilon × L1 norm (at least 1); size 3, norm 2 gives
        // about 8.5e-14.
        val scale = maxOf(1.0, coefficient.sumOf { j -> kotlin.math.abs(j) })
        return rightNull.transposed.applying(coefficient).all { j ->
            kotlin.math.abs(j) <= maxOf(1, coefficient.size) * 64 * EPS * scale
        }
    }
}
