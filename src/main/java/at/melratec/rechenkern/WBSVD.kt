/*
 * Holds an SVD result with a derived singular-value ratio and the trailing columns of v.
 */
package at.melratec.rechenkern

/**
 * Ergebnis einer Singulärwertzerlegung A = U·diag(σ)·Vᵀ.
 */
data class WBSVD(
    val u: WBMatrix,
    val sigma: DoubleArray,
    val v: WBMatrix,
    val rank: Int,
    val reconstructionError: Double,
    val orthogonalityError: Double,
    val threshold: Double,
) {
    /**
     * Zero if rank is 0, sigma is empty or its first value is not positive.
     */
    val rcond: Double get() = if (rank > 0 && sigma.firstOrNull()?.let { it > 0.0 } == true) sigma[rank - 1] / sigma[0] else 0.0
    val rightNull: WBMatrix get() = v.block(0 until v.rows, rank until v.cols)
}
