package at.melratec.rechenkern

import kotlin.math.abs
import kotlin.math.max

/**
 * Projects a state onto an MNA model's algebraic constraints, the combinations of equations that
 * the scaled E matrix leaves without derivative terms. The constructor builds, row-normalizes and
 * SVD-factors those constraint rows once, and project reuses them to apply minimum-norm
 * corrections in scaled units.
 */
class WBAlgebraicStateProjection(model: MNAModel) {
    private val columns: DoubleArray
    private val rows: DoubleArray
    private val leftNull: WBMatrix
    private val equations: WBMatrix
    private val equationScales: DoubleArray
    private val factor: WBSVD

    init {
        val scaled = MNABuilder.scaled(model)
        val n = model.count
        val svd = BoundedLinearAlgebra.svd(scaled.e)
        columns = scaled.columns
        rows = scaled.rows
        // Rows of U past the rank cutoff, transposed, give vectors w with wᵀE ≈ 0.
        leftNull = svd.u.block(0 until n, svd.rank until n).transposed
        equations = leftNull.multiplying(scaled.a)
        // Each scale is the row's largest absolute entry, floored at MIN_NORMAL so a zero row
        // never divides by zero; project divides the target by the same scales.
        equationScales = DoubleArray(equations.rows) { row ->
            max(
                (0 until n).maxOfOrNull { column -> abs(equations[row, column]) } ?: 0.0,
                MIN_NORMAL,
            )
        }
        for (row in 0 until equations.rows) {
            for (column in 0 until n) {
                equations[row, column] /= equationScales[row]
            }
        }
        // Factoring the transpose gives equations = V Σ Uᵀ, so U Σ⁻¹ Vᵀ maps a residual to its
        // minimum-norm correction.
        factor = BoundedLinearAlgebra.svd(equations.transposed)
    }

    fun project(state: DoubleArray, forcing: DoubleArray): DoubleArray {
        val target = leftNull.applying(forcing.product(rows)).quotient(equationScales)
        val initial = state.quotient(columns)
        // Largest accepted deviation of the projected state from the scaled input state
        val tolerance = max(1, state.size) * 128 * EPS * max(1.0, initial.maxAbs())
        var current = initial.copyOf()
        for (iteration in 0 until 4) {
            checkCancellation()
            val residual = target - equations.applying(current)
            if (residual.all { it == 0.0 }) break
            val dual = factor.v.transposed.applying(residual)
            val correction = DoubleArray(current.size)
            repeat(factor.rank) { index ->
                val coefficient = dual[index] / factor.sigma[index]
                repeat(current.size) { row ->
                    correction[row] += factor.u[row, index] * coefficient
                }
            }
            val next = current + correction
            if (next.isEmpty() || next.indices.all { next[it] == current[it] }) break
            current = next
        }
        // checkNumerical fails on non-finite entries or on any entry moved beyond tolerance; for
        // example, 10 entries with max 2.0 allow 2560·EPS.
        val numeric = current.all(Double::isFinite) &&
            current.indices.all { abs(current[it] - initial[it]) <= tolerance }
        checkNumerical(numeric)
        return current.product(columns)
    }
}
