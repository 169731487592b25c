/*
 * Solves a nonlinear system by damped Newton iteration, where evaluate returns the residual and
 * Jacobian at a point. Each of up to 100 rounds scales rows, solves for a step by LU, or by
 * rank-truncated SVD when singular is set, then halves the step until the scaled residual drops
 * enough. The evaluation of an accepted candidate is cached for the next round. maximumFraction
 * caps the step, and converged lets the caller refuse an otherwise small residual.
 */
package at.melratec.rechenkern

import kotlin.math.abs

/** Gedaempfte Newton-Iteration mit Zeilenskalierung und Backtracking-Liniensuche. */
public object WBNewton {
    data class Evaluation(
        val residual: DoubleArray,
        val jacobian: WBMatrix,
    )

    fun solve(
        initial: DoubleArray,
        singular: Boolean = false,
        budget: NumericalBudget = NumericalBudget(),
        maximumFraction: (DoubleArray, DoubleArray) -> Double = { _, _ -> 1.0 },
        converged: (DoubleArray) -> Boolean = { true },
        evaluate: (DoubleArray) -> Evaluation,
    ): DoubleArray {
        var x = initial.copyOf()
        // Empty input is returned without calling evaluate.
        if (x.isEmpty()) return x
        var evaluation: Evaluation? = null
        repeat(100) {
            budget.checkpoint()
            val current = evaluation ?: evaluate(x).also { evaluation = it }
            val n = x.size
            val jac = current.jacobian.copy()
            // Negating the residual makes the solve yield the step for J·dx = -F.
            val residual = current.residual.times(-1.0)
            // Zeilen von Jacobi-Matrix und Residuum auf ihr Betragsmaximum skalieren.
            val rowScale = DoubleArray(n) { row -> ((0 until n).maxOfOrNull { col -> abs(jac[row, col]) } ?: 0.0).coerceAtLeast(1e-15) }
            for (row in 0 until n) {
                residual[row] /= rowScale[row]
                for (col in 0 until n) jac[row, col] /= rowScale[row]
            }
            val norm = residual.maxAbs()
            checkNumerical(abs(norm).isFinite(), NumericalCode.nonconvergence)
            // Both a max scaled residual below 2e-13 and the caller's approval are needed;
            // otherwise another step is taken.
            if (norm < 2e-13 && converged(x)) {
                return x
            }
            val newton = if (singular) {
                val decomposition = BoundedLinearAlgebra.svd(jac, budget)
                val coefficients = decomposition.u.transposed.applying(residual)
                // Pseudo-inverse over the first rank singular values only, dropping near-null
                // directions.
                DoubleArray(n) { col ->
                    (0 until decomposition.rank).sumOf { index ->
                        decomposition.v[col, index] * coefficients[index] / decomposition.sigma[index]
                    }
                }
            } else {
                BoundedLinearAlgebra.luSolve(jac, residual, budget)
            }
            // For example, maximumFraction 0.3 starts the search at step 0.3; values above 1 are
            // clamped to 1.
            val limit = minOf(1.0, maximumFraction(x, newton))
            // Backtracking: Schrittweite halbieren, bis das skalierte Residuum ausreichend sinkt.
            var step = limit
            var accepted = false
            for (attempt in 0 until 24) {
                val candidate = x.copyOf().also { c ->
                    for (i in c.indices) c[i] += step * newton[i]
                }
                evaluation = evaluate(candidate)
                // The candidate is scaled with this round's rowScale so its norm is comparable to
                // norm.
                val cResidual = DoubleArray(n) { row -> abs(evaluation!!.residual[row] / rowScale[row]) }
                val cNorm = cResidual.maxAbs()
                // Sufficient decrease: at step 1 the candidate needs cNorm below 0.9999 times
                // norm.
                if (cNorm < (1.0 - 1e-4 * step) * norm || cNorm < 2e-13) {
                    x = candidate
                    accepted = true
                    break
                }
                step *= 0.5
            }
            if (!accepted) evaluation = null
            // Raises nonconvergence when all 24 halvings fail.
            checkNumerical(accepted, NumericalCode.nonconvergence)
        }
        // Reached after 100 rounds without convergence.
        fail(NumericalCode.nonconvergence)
    }
}
