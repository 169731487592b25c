package at.melratec.rechenkern

import kotlin.math.abs
import kotlin.math.max

/**
 * Solves a square real system A·x = b with one LU factorisation (partial
 * pivoting) and reports, next to the solution, an estimate of the reciprocal
 * 1-norm condition number, a forward error bound and a componentwise backward
 * error. The solution is improved by iterative refinement while the backward
 * error keeps shrinking.
 */
object DCExpertSolve {

    /** Unit roundoff of binary64. */
    private const val EPS = 1.1102230246251565e-16

    /** Smallest positive normal binary64 value. */
    private const val SAFE_MIN = 2.2250738585072014e-308

    /**
     * The outputs of the expert solve.
     *
     * @property value Length-N solution vector x with A·x = b.
     * @property reciprocalCondition Estimate of the reciprocal 1-norm condition
     *   number of A.
     * @property forwardError Estimated bound for the relative forward error of
     *   the computed x.
     * @property backwardError The componentwise relative backward error of the
     *   computed x.
     */
    data class Result(
        val value: DoubleArray,
        val reciprocalCondition: Double,
        val forwardError: Double,
        val backwardError: Double,
    )

    /**
     * Returns +1 or -1 for the sign of each of the first [n] components.
     */
    private fun estimateSign(
        n: Int,
        values: DoubleArray,
    ): DoubleArray {
        val signs = DoubleArray(n)
        for (k in 0 until n) {
            // Zero, including -0.0, counts as positive.
            signs[k] =
                if (values[k] >= 0.0) {
                    1.0
                } else {
                    -1.0
                }
        }
        return signs
    }

    /**
     * Index of the first component with the largest magnitude.
     */
    private fun estimateLargest(
        n: Int,
        values: DoubleArray,
    ): Int {
        // On ties the earlier index is kept.
        var largest = 0
        for (k in 1 until n) {
            if (abs(values[k]) > abs(values[largest])) {
                largest = k
            }
        }
        return largest
    }

    /**
     * Estimates the 1-norm of the linear operator given by [apply]; its second
     * argument selects whether the transposed operator is applied.
     */
    private fun estimate(
        n: Int,
        apply: (DoubleArray, Boolean) -> DoubleArray,
    ): Double {
        val start = DoubleArray(n)
        val noTranspose = false
        for (k in 0 until n) {
            // Every entry is 1/n, so the start vector has 1-norm 1 and its image's 1-norm is
            // already a lower bound.
            start[k] = 1.0 / n
        }
        val image = apply(start, noTranspose)
        if (n == 1) {
            return abs(image[0])
        }
        var norm = 0.0
        for (v in image) {
            norm += abs(v)
        }
        var signs = estimateSign(n, image)
        var index = estimateLargest(n, apply(signs, true))
        var iteration = 2
        var newNorm = 0.0
        while (true) {
            val unit = DoubleArray(n)
            for (k in 0 until n) {
                unit[k] =
                    if (k ==
                        index
                    ) {
                        1.0
                    } else {
                        0.0
                    }
            }
            val column = apply(unit, noTranspose)
            newNorm = 0.0
            for (v in column) {
                newNorm += abs(v)
            }
            val newSigns = estimateSign(n, column)
            // A repeated sign pattern or a 1-norm that no longer grows means further steps cannot
            // raise the estimate.
            if (newSigns.contentEquals(signs) || newNorm <= norm) {
                break
            }
            val transposed = apply(newSigns, true)
            val newIndex = estimateLargest(n, transposed)
            // Stops once the largest entry of the transposed image already sits at the current
            // index, or after the fifth estimate.
            if (transposed[index] == abs(transposed[newIndex]) || iteration >= 5) {
                break
            }
            iteration++
            signs = newSigns
            index = newIndex
            norm = newNorm
        }
        // Alternating-sign test vector as a lower bound safeguard
        val alternating = DoubleArray(n)
        for (k in 0 until n) {
            // Entries alternate in sign with magnitudes from 1 to 2; for n = 3 that is 1, -1.5, 2.
            // The vector's 1-norm is 1.5·n, and n ≥ 2 here, so n - 1 is never zero.
            alternating[k] = (if (k % 2 == 0) 1.0 else -1.0) * (1.0 + k.toDouble() / (n - 1))
        }
        val alternatingImage = apply(alternating, noTranspose)
        var alternatingNorm = 0.0
        for (v in alternatingImage) {
            alternatingNorm += abs(v)
        }
        // 2/(3·n) divides by the 1.5·n norm of the test vector, so the second term is a true ratio
        // and bounds the estimate from below.
        return max(newNorm, 2.0 * (alternatingNorm / (3 * n)))
    }

    /**
     * Solves A·x = b for a general N×N real matrix via LU with partial pivoting.
     *
     * @param a the N×N coefficient matrix A. Must be square.
     * @param b the length-N right-hand side.
     * @return A [Result]: the solution x, the reciprocal condition estimate,
     *   the forward error bound and the backward error.
     * @throws IllegalArgumentException if the length of [b] differs from the
     *   number of rows of [a].
     */
    fun solve(
        a: WBMatrix,
        b: DoubleArray,
    ): Result {
        val rows = a.rows
        require(rows == b.size)
        if (rows == 0) {
            // An empty system is treated as perfectly conditioned with no error.
            return Result(DoubleArray(0), 1.0, 0.0, 0.0)
        }
        val factors = Factors(a)
        // 1-norm of A: largest absolute column sum
        val normA = (0 until rows).maxOf { col -> (0 until rows).sumOf { row -> abs(a[row, col]) } }
        // The row interchanges are skipped: with A = P·L·U, leaving out P only permutes columns of
        // A⁻¹ (or entries of A⁻ᵀ·v), which leaves the 1-norm unchanged.
        return estimate(rows) { v, transpose -> factors.solve(v, transpose, false) }.let { inverseNorm ->
            val reciprocalCondition = if (inverseNorm == 0.0) 0.0 else 1.0 / inverseNorm / normA
            // Systems whose reciprocal condition falls below unit roundoff are rejected before any
            // solve.
            checkNumerical(reciprocalCondition >= EPS)
            var x = factors.solve(b, false, true)
            // safe1 and safe2 keep the componentwise ratios finite when a bound entry is zero or
            // tiny.
            val nz = (rows + 1).toDouble()
            val safe1 = nz * SAFE_MIN
            val safe2 = safe1 / EPS
            // Starting at 3 lets the first halving test pass for any backward error up to 1.5.
            var lastBackwardError = 3.0
            var backwardError = 0.0
            var step = 1
            // Both are refilled on every pass; they are declared here because the forward-error
            // weights read the last residual and bound.
            var residual = b.copyOf()
            var bound = DoubleArray(rows)
            // Iterative refinement: residual b - A·x and bound |b| + |A|·|x|
            while (true) {
                residual = b.copyOf()
                bound = DoubleArray(rows)
                for (k in 0 until rows) {
                    bound[k] = abs(b[k])
                }
                for (col in 0 until rows) {
                    for (row in 0 until rows) {
                        residual[row] -= a[row, col] * x[col]
                        bound[row] += abs(a[row, col]) * abs(x[col])
                    }
                }
                val indices = (0 until rows).iterator()
                val numerator: Double
                val denominator: Double
                // rows > 0 is guaranteed above, so this never throws.
                if (!indices.hasNext()) throw NoSuchElementException()
                val first = indices.nextInt()
                if (bound[first] > safe2) {
                    numerator = abs(residual[first])
                    denominator = bound[first]
                } else {
                    numerator = abs(residual[first]) + safe1
                    denominator = bound[first] + safe1
                }
                backwardError = numerator / denominator
                while (indices.hasNext()) {
                    val k = indices.nextInt()
                    val nextNumerator: Double
                    val nextDenominator: Double
                    if (bound[k] > safe2) {
                        nextNumerator = abs(residual[k])
                        nextDenominator = bound[k]
                    } else {
                        nextNumerator = abs(residual[k]) + safe1
                        nextDenominator = bound[k] + safe1
                    }
                    backwardError = max(backwardError, nextNumerator / nextDenominator)
                }
                // Refinement stops when the backward error reaches roundoff, fails to at least
                // halve, or after five corrections.
                if (!(backwardError > EPS && 2.0 * backwardError <= lastBackwardError && step <= 5)) break
                x =
                    plus(x, factors.solve(residual, false, true))
                step++
                lastBackwardError = backwardError
            }
            // Each weight is the residual magnitude plus a rounding allowance nz·EPS times the
            // bound, plus safe1 when the bound is tiny.
            val weights = DoubleArray(rows)
            for (k in 0 until rows) {
                val residualAbs = abs(residual[k])
                val boundValue = bound[k]
                weights[k] = residualAbs + nz * EPS * boundValue + (if (boundValue > safe2) {
                    0.0
                } else {
                    safe1
                })
            }
            // Estimates the norm of A⁻¹ scaled by the weights; divided by the largest |x| it
            // becomes a relative error bound.
            val forwardEstimate = estimate(rows) { vector, transpose ->
                if (!transpose) {
                    product(
                        factors.solve(vector, true, true),
                        weights,
                    )
                } else {
                    factors.solve(
                        product(vector, weights),
                        false,
                        true,
                    )
                }
            }
            val xMax = maxAbs(x)
            // An all-zero solution leaves the bound absolute instead of dividing by zero.
            val forwardError = if (xMax != 0.0) forwardEstimate / xMax else forwardEstimate
            Result(x, reciprocalCondition, forwardError, backwardError)
        }
    }

    /**
     * The partial-pivoted LU factorisation used by both the solve and the
     * norm estimates.
     *
     * @property a The in-place combined LU factors.
     * @property n The matrix dimension.
     * @property pivots The per-step pivot row indices.
     */
    private class Factors(original: WBMatrix) {
        val a = original.copy()
        val n = a.rows
        val pivots = IntArray(n)

        init {
            val valid =
                n ==
                    a.cols &&
                    a.values.all {
                        // Fails for NaN as well as infinity, since any comparison with NaN is
                        // false.
                        abs(it) <= Double.MAX_VALUE
                    }
            checkNumerical(valid)
            for (k in 0 until n) {
                val next = k + 1
                var pivot = k
                for (row in next until n) {
                    if (abs(a[row, k]) >
                        abs(a[pivot, k])
                    ) {
                        pivot = row
                    }
                }
                // An exactly zero pivot means the matrix is singular, so the factorisation stops
                // here.
                checkNumerical(!(a[pivot, k] == 0.0))
                pivots[k] = pivot
                if (pivot != k) {
                    for (j in 0 until n) {
                        val saved = a[k, j]
                        a[k, j] = a[pivot, j]
                        a[pivot, j] = saved
                    }
                }
                // A subnormal pivot is divided by directly, because its reciprocal could overflow
                // to infinity.
                if (abs(a[k, k]) >=
                    SAFE_MIN
                ) {
                    val inverse = 1.0 / a[k, k]
                    for (row in next until n) {
                        a[row, k] = a[row, k] * inverse
                    }
                } else {
                    for (row in next until n) {
                        a[row, k] = a[row, k] / a[k, k]
                    }
                }
                for (j in next until n) {
                    val saved = a[k, j]
                    if (saved != 0.0) {
                        for (row in next until n) {
                            a[row, j] =
                                a[row, j] -
                                a[row, k] * saved
                        }
                    }
                }
            }
        }

        /**
         * Applies A⁻¹ (`transpose=false`) or A⁻ᵀ (`transpose=true`) to [b].
         *
         * @param permutation Whether the row interchanges of the factorisation
         *   are applied.
         */
        fun solve(
            b: DoubleArray,
            transpose: Boolean = false,
            permutation: Boolean = true,
        ): DoubleArray {
            // Works on a copy, so the caller's vector is never modified.
            val x = b.copyOf()
            if (!transpose) {
                if (permutation) {
                    // Interchanges are replayed in the order the factorisation made them; the
                    // transposed solve undoes them in reverse order.
                    for (k in 0 until n) {
                        val value = x[k]
                        val pivot = pivots[k]
                        x[k] =
                            x[pivot]
                        x[pivot] = value
                    }
                }
                for (k in 0 until n) {
                    if (x[k] != 0.0) {
                        for (j in k + 1 until n) {
                            x[j] =
                                x[j] -
                                x[k] *
                                a[j, k]
                        }
                    }
                }
                for (k in n - 1 downTo 0) {
                    val value = x[k]
                    if (value != 0.0) {
                        x[k] =
                            value /
                            a[k, k]
                        for (j in 0 until k) {
                            x[j] = x[j] - x[k] * a[j, k]
                        }
                    }
                }
            } else {
                // Solves with Uᵀ first and then with Lᵀ; L has a unit diagonal, so the second
                // sweep has no division.
                for (k in 0 until n) {
                    var sum = x[k]
                    for (j in 0 until k) {
                        sum = sum - a[j, k] * x[j]
                    }
                    x[k] =
                        sum /
                        a[k, k]
                }
                for (k in n - 1 downTo 0) {
                    var sum = x[k]
                    for (j in k + 1 until n) {
                        sum = sum - a[j, k] * x[j]
                    }
                    x[k] = sum
                }
                if (permutation) {
                    for (k in n - 1 downTo 0) {
                        val value = x[k]
                        val pivot = pivots[k]
                        x[k] =
                            x[pivot]
                        x[pivot] = value
                    }
                }
            }
            // Any NaN or infinite component makes the solve fail instead of being returned.
            val finite = x.all { abs(it) <= Double.MAX_VALUE }
            checkNumerical(finite)
            return x
        }
    }
}
