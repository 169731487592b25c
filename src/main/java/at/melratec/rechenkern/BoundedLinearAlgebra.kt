/*
 * Solves real linear systems in double precision and rejects results that fail accuracy checks.
 * The SVD scales the matrix by its largest entry and orthogonalizes column pairs by plane
 * rotations. It sorts the column norms into singular values, completes U to a square orthonormal
 * basis, then checks the reconstruction and orthogonality. `solve` builds a minimum-norm solution
 * from that SVD. `luSolve` handles square systems by elimination with row pivoting. Both measure a
 * relative residual at the end and pass every acceptance test through `checkNumerical`, with the
 * optional `budget` receiving checkpoints as work proceeds.
 */
package at.melratec.rechenkern

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Thin SVD, LU with partial pivoting and least-squares solves.
 */
object BoundedLinearAlgebra {
    /**
     * Double machine epsilon, 2^-52; every tolerance below is a multiple of it.
     */
    const val eps = 2.2204460492503131E-16

    /**
     * Scaled Euclidean norm: sum holds squares relative to the largest magnitude seen so far, so
     * huge or tiny entries never overflow or underflow. For [3, 4], 3 gives scale 3 and sum 1,
     * then 4 rescales sum to 1·(3/4)²+1 = 1.5625, and the result is 4·1.25 = 5.
     */
    fun norm(values: DoubleArray): Double {
        var scale = 0.0
        var sum = 1.0
        for (value in values) {
            val absolute = abs(value)
            if (absolute > 0.0) {
                if (absolute > scale) {
                    sum = sum * (scale / absolute).pow(2) + 1.0
                    scale = absolute
                } else {
                    sum += (absolute / scale).pow(2)
                }
            }
        }
        // Zero, empty, or all-zero input leaves scale at 0 and returns 0.
        return if (scale == 0.0) 0.0 else scale * sqrt(sum)
    }

    /**
     * Compensated (Kahan) summation: compensation holds the low-order bits lost in each addition
     * and subtracts them from the next addend. Only the shorter length is used when sizes differ.
     */
    fun dot(left: DoubleArray, right: DoubleArray): Double {
        var sum = 0.0
        var compensation = 0.0
        for (index in 0 until minOf(left.size, right.size)) {
            val addend = left[index] * right[index] - compensation
            val updated = sum + addend
            compensation = updated - sum - addend
            sum = updated
        }
        return sum
    }

    /** One-sided Jacobi thin SVD with bounded sweeps and finite checks. */
    fun svd(original: WBMatrix, budget: NumericalBudget = NumericalBudget()): WBSVD {
        val rows = original.rows
        val cols = original.cols
        // Thin SVD needs at least as many rows as columns, and NaN or infinite entries are
        // rejected up front.
        checkNumerical(rows >= cols && original.values.all { it.isFinite() })
        if (cols == 0) {
            return WBSVD(WBMatrix.identity(rows), DoubleArray(0), WBMatrix.identity(0), 0, 0.0, 0.0, 0.0)
        }
        val scale = original.maxAbs
        val a = if (scale == 0.0) original.copy() else original * (1.0 / scale)
        val v = WBMatrix.identity(cols)
        // A zero matrix counts as converged without any rotation.
        var converged = scale == 0.0
        // Relative orthogonality cutoff, e.g. a 10×3 matrix gives 10·8·eps ≈ 1.8e-14.
        val tolerance = maxOf(rows, cols) * 8 * eps
        val sweepLimit = maxOf(1, cols * 100)
        for (sweep in 0 until sweepLimit) {
            var rotationApplied = false
            var pair = 0
            for (p in 0 until cols - 1) {
                for (q in p + 1 until cols) {
                    pair++
                    if (pair % 16 == 0) budget.checkpoint(rows * 16)
                    val columnP = a.column(p)
                    val columnQ = a.column(q)
                    val alpha = dot(columnP, columnP)
                    val beta = dot(columnQ, columnQ)
                    val gamma = dot(columnP, columnQ)
                    // Zero columns and pairs whose cosine is within tolerance are skipped; a sweep
                    // with no rotation ends the loop.
                    if (alpha == 0.0 || beta == 0.0 || abs(gamma) <= tolerance * sqrt(alpha) * sqrt(beta)) continue
                    rotationApplied = true
                    // The rotation uses the smaller root t of t²+2ζt−1=0, which makes the rotated
                    // pair orthogonal. Example: α=β=1, γ=0.5 gives ζ=0, t=1 and cosine=sine=1/√2,
                    // after which the new dot product is cs(α−β)+(c²−s²)γ = 0.
                    val zeta = (beta - alpha) / (2.0 * gamma)
                    val tangentSign = if (zeta >= 0.0) 1.0 else -1.0
                    val t = tangentSign / (abs(zeta) + hypot(1.0, zeta))
                    val cosine = 1.0 / sqrt(1.0 + t * t)
                    val sine = cosine * t
                    for (row in 0 until rows) {
                        val left = a[row, p]
                        val right = a[row, q]
                        a[row, p] = cosine * left - sine * right
                        a[row, q] = sine * left + cosine * right
                    }
                    // V gets the same rotation, so A·V keeps equal to the rotated a.
                    for (row in 0 until cols) {
                        val left = v[row, p]
                        val right = v[row, q]
                        v[row, p] = cosine * left - sine * right
                        v[row, q] = sine * left + cosine * right
                    }
                }
            }
            budget.checkpoint()
            if (!rotationApplied) { converged = true; break }
        }
        checkNumerical(converged)
        // After convergence the column norms are the scaled singular values, sorted descending
        // with ties broken by index so the order is deterministic.
        val norms = DoubleArray(cols) { norm(a.column(it)) }
        val order = (0 until cols).sortedWith(compareByDescending<Int> { norms[it] }.thenBy { it })
        val sigma = DoubleArray(cols) { norms[order[it]] * scale }
        val maximalDimension = maxOf(rows, cols)
        // Values at or below threshold are not counted in rank; e.g. 100 rows with σ₁=1 gives
        // threshold ≈ 1.4e-12.
        val rankTolerance = maximalDimension * 64 * eps
        val threshold = rankTolerance * (sigma.firstOrNull() ?: 0.0)
        var rank = 0
        for (value in sigma) if (value > threshold) rank++
        val unsignedV = WBMatrix(cols, cols)
        val unsignedU = WBMatrix(rows, rows)
        // Only the first rank columns of U come from a; division is safe because those norms
        // exceed threshold ≥ 0.
        for (j in 0 until cols) { for (i in 0 until cols) unsignedV[i, j] = v[i, order[j]]; if (j < rank) for (i in 0 until rows) unsignedU[i, j] = a[i, order[j]] / norms[order[j]] }
        // Complete U with an orthonormal basis of the remaining space, seeded by the best-surviving unit vector.
        for (column in rank until rows) {
            var bestVector = DoubleArray(0)
            var bestNorm = 0.0
            for (seed in 0 until rows) {
                val candidate = DoubleArray(rows); candidate[seed] = 1.0
                // Two Gram–Schmidt passes remove the projection onto all earlier columns; the
                // second pass cleans up rounding left by the first.
                repeat(2) { for (previous in 0 until column) { val projection = dot(candidate, unsignedU.column(previous)); for (i in 0 until rows) candidate[i] -= projection * unsignedU[i, previous] } }
                val candidateNorm = norm(candidate); if (candidateNorm > bestNorm) { bestNorm = candidateNorm; bestVector = candidate }
            }
            // Fails if every unit vector lies numerically in the span already built.
            checkNumerical(bestNorm > tolerance)
            for (i in 0 until rows) unsignedU[i, column] = bestVector[i] / bestNorm
            budget.checkpoint(rows * rows)
        }
        val reconstruction = WBMatrix(rows, cols)
        for (k in 0 until rank) for (row in 0 until rows) for (column in 0 until cols) reconstruction[row, column] += unsignedU[row, k] * sigma[k] * unsignedV[column, k]
        // Relative reconstruction error; MIN_NORMAL keeps a zero matrix from dividing by zero.
        val residual = (original - reconstruction).infinityNorm / maxOf(original.infinityNorm, Double.MIN_NORMAL)
        val orthogonality = maxOf((unsignedU.transposed.multiplying(unsignedU) - WBMatrix.identity(rows)).infinityNorm, (unsignedV.transposed.multiplying(unsignedV) - WBMatrix.identity(cols)).infinityNorm)
        val accepted = residual <= maxOf(1.0e-13, maximalDimension * 64 * eps) && orthogonality <= maxOf(1.0e-13, maximalDimension * 64 * eps) && sigma.all { it.isFinite() }
        checkNumerical(accepted)
        return WBSVD(unsignedU, sigma, unsignedV, rank, residual, orthogonality, threshold)
    }

    /** Minimum-norm solution through the SVD, with optional iterative refinement. */
    fun solve(a: WBMatrix, b: DoubleArray, refine: Boolean = false, budget: NumericalBudget = NumericalBudget()): WBLinearSolution {
        // Same shape rule as svd, plus a finite right-hand side.
        checkNumerical(a.rows == b.size && a.rows >= a.cols && b.all { it.isFinite() })
        val decomposition = svd(a, budget)
        val transformed = decomposition.u.transposed.applying(b)
        val consistencyTolerance = maxOf(1.0e-13, maxOf(a.rows, a.cols) * 64 * eps)
        val rightHandScale = maxAbs(b).coerceAtLeast(Double.MIN_NORMAL)
        // Components of Uᵀb beyond rank are outside the range of a; if any exceeds the scaled
        // tolerance, the system is reported as inconsistent.
        checkNumerical(transformed.drop(decomposition.rank).none { abs(it) > consistencyTolerance * rightHandScale }, NumericalCode.inconsistent)
        val largest = decomposition.sigma.firstOrNull() ?: 0.0
        // Rejects singular values that were truncated by threshold yet are not negligible, i.e.
        // those above 8·eps·σ₁, because the rank decision would be ambiguous.
        checkNumerical(decomposition.sigma.none { it > 0.0 && it <= decomposition.threshold && it > largest * (8 * eps) })
        val pseudo = DoubleArray(a.cols)
        // Minimum-norm solution: x = Σ v_k·(u_kᵀb)/σ_k over the rank retained components.
        for (index in 0 until decomposition.rank) {
            val coefficient = transformed[index] / decomposition.sigma[index]
            for (column in 0 until a.cols) pseudo[column] += decomposition.v[column, index] * coefficient
        }
        if (refine) {
            var previousResidual = Double.POSITIVE_INFINITY
            repeat(4) {
                val residual = b - a.applying(pseudo)
                val residualNorm = maxAbs(residual)
                // A residual that stops shrinking leaves pseudo and previousResidual unchanged, so
                // later passes see the same value and skip too.
                if (residualNorm == 0.0 || residualNorm >= previousResidual) return@repeat
                val correctionTransformed = decomposition.u.transposed.applying(residual)
                for (index in 0 until decomposition.rank) {
                    val corrected = correctionTransformed[index] / decomposition.sigma[index]
                    for (column in 0 until a.cols) pseudo[column] += decomposition.v[column, index] * corrected
                }
                previousResidual = residualNorm
            }
        }
        // Normwise backward error ‖Ax−b‖ / (‖A‖‖x‖+‖b‖).
        val finalResidual = maxAbs(a.applying(pseudo) - b) / maxOf(a.infinityNorm * maxAbs(pseudo) + rightHandScale, Double.MIN_NORMAL)
        checkNumerical(finalResidual <= consistencyTolerance && pseudo.all(Double::isFinite))
        return WBLinearSolution(pseudo, decomposition.rightNull, decomposition.rank, finalResidual, decomposition.rcond)
    }

    /** LU solve with partial pivoting and iterative refinement. */
    fun luSolve(original: WBMatrix, rhs: DoubleArray, budget: NumericalBudget = NumericalBudget()): DoubleArray {
        val n = original.rows
        checkNumerical(original.cols == n && rhs.size == n)
        if (n == 0) return DoubleArray(0)
        // lu is overwritten in place: multipliers below the diagonal (unit L implied) and U on and
        // above it. permutation[i] records which original row now sits at row i.
        val lu = original.copy(); val permutation = IntArray(n) { it }
        for (pivot in 0 until n) {
            if (pivot % 16 == 0) budget.checkpoint(n * n)
            var best = pivot
            for (row in pivot until n) if (abs(lu[row, pivot]) > abs(lu[best, pivot])) best = row
            // Pivots that are subnormal, zero or non-finite count as singular.
            checkNumerical(abs(lu[best, pivot]) > Double.MIN_NORMAL && abs(lu[best, pivot]).isFinite())
            if (best != pivot) { for (column in 0 until n) { val tmp = lu[pivot, column]; lu[pivot, column] = lu[best, column]; lu[best, column] = tmp }; val tmpIndex = permutation[pivot]; permutation[pivot] = permutation[best]; permutation[best] = tmpIndex }
            for (row in pivot + 1 until n) { lu[row, pivot] /= lu[pivot, pivot]; for (column in pivot + 1 until n) lu[row, column] -= lu[row, pivot] * lu[pivot, column] }
        }
        // Forward substitution reads rhs through permutation, then back substitution divides by
        // U's diagonal; it reuses the factors for refinement.
        fun substitute(values: DoubleArray): DoubleArray { val z = DoubleArray(n); for (row in 0 until n) { z[row] = values[permutation[row]]; for (column in 0 until row) z[row] -= lu[row, column] * z[column] }; val x = DoubleArray(n); for (row in n - 1 downTo 0) { x[row] = z[row]; for (column in row + 1 until n) x[row] -= lu[row, column] * x[column]; x[row] /= lu[row, row] }; return x }
        val solution = substitute(rhs)
        var previousResidual = Double.POSITIVE_INFINITY
        var staleIterationCount = 0
        repeat(3) {
            val residual = rhs - original.applying(solution)
            val residualNorm = maxAbs(residual)
            if (residualNorm == 0.0) return@repeat
            // The first pass can never be stale; a second non-decreasing residual stops further
            // corrections.
            if (residualNorm >= previousResidual) staleIterationCount++
            if (staleIterationCount >= 2) return@repeat
            val correction = substitute(residual)
            for (index in solution.indices) solution[index] += correction[index]
            previousResidual = residualNorm
        }
        val finalResidual = maxAbs(rhs - original.applying(solution)) / maxOf(original.infinityNorm * maxAbs(solution) + maxAbs(rhs), Double.MIN_NORMAL)
        // Same backward-error measure as solve, with a floor of 1e-13.
        checkNumerical(solution.all(Double::isFinite) && finalResidual <= maxOf(1.0e-13, n * 64 * eps))
        return solution
    }
}
