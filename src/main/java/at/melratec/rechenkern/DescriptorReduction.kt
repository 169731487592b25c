/*
 * Reduces a linear MNA descriptor system E·x' + A·x = b to an explicit ODE in reduced coordinates,
 * or to a single static solution when there is nothing to integrate. build rejects unsupported
 * cases and hands nonlinear DC models to WorkbenchDCSolver. Otherwise it either solves the
 * algebraic system once, or splits the system with an SVD of E and eliminates the algebraic block
 * through A22. It then fits initial coordinates to the capacitor voltages and inductor currents,
 * and bounds E11⁻¹A11 to choose maximumStep. The result is used through derivative, which
 * evaluates the reduced right-hand side, and physical, which maps reduced coordinates back to
 * circuit unknowns.
 */
package at.melratec.rechenkern

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

data class DescriptorReduction(
    val model: MNAModel,
    val mass: WBMatrix,
    val stiffness: WBMatrix,
    val forcing: DoubleArray,
    val reconstruction: WBMatrix,
    val offset: DoubleArray,
    val initial: DoubleArray,
    val modeBound: Double,
    val maximumStep: Double,
    val staticNull: WBMatrix
) {
    /**
     * Number of reduced coordinates; it is zero in the static case, where mass is 0×0.
     */
    val dimension: Int get() = mass.rows

    /**
     * The state is reconstruction·x + offset, while the derivative gets no offset because offset
     * is constant; x is copied into the point as its internal state.
     */
    fun physical(x: DoubleArray, derivative: DoubleArray, time: Double, error: Double = 0.0): WBPhysicalPoint {
        val state = reconstruction.applying(x) + offset
        val stateDerivative = reconstruction.applying(derivative)
        val internalState = x.copyOf()
        return WBPhysicalPoint(time, state, stateDerivative, internalState, error)
    }

    /**
     * Solves mass·x' = forcing − stiffness·x by LU, so every call factorises the mass matrix
     * again.
     */
    fun derivative(x: DoubleArray, budget: NumericalBudget): DoubleArray {
        val rhs = forcing - stiffness.applying(x)
        return BoundedLinearAlgebra.luSolve(mass, rhs, budget)
    }

    companion object {
        fun build(model: MNAModel, budget: NumericalBudget = NumericalBudget()): DescriptorReduction {
            // Transient analysis that contains an AC voltage source is rejected before any matrix
            // work.
            if (model.analysis == WBAnalysisKind.transient) {
                for (part in model.netlist.parts) {
                    if (part.kind == WBKind.acVoltage) {
                        fail(NumericalCode.unsupportedIndex)
                    }
                }
            }
            // Nonlinear models are accepted only for DC analysis, and they bypass the linear path
            // entirely.
            if (model.hasNonlinear) {
                if (model.analysis != WBAnalysisKind.dc) {
                    fail(NumericalCode.unsupportedIndex)
                }
                return WorkbenchDCSolver.reduce(model, budget)
            }
            val scaled = MNABuilder.scaled(model)
            val count = model.count
            if (model.analysis == WBAnalysisKind.dc || model.e.maxAbs == 0.0) {
                // Purely algebraic system: solve once and keep the null space for the static solution.
                val dc = BoundedLinearAlgebra.solve(scaled.a, scaled.b, budget = budget)
                // The rank deficit must equal the structural current nullity exactly, and a
                // nonzero rank also needs rcond of at least 1e-8.
                checkNumerical(
                    count - dc.rank == model.structuralCurrentNullity
                        && (dc.rank == 0 || dc.rcond >= 1e-8)
                )
                // The solver works in column-scaled unknowns, so an elementwise product with
                // scaled.columns undoes the scaling; the null-space basis is rescaled row by row
                // in the same way.
                val x = dc.value.product(scaled.columns)
                val wn = dc.rightNull.copy()
                for (i in 0 until count) {
                    for (c in 0 until wn.cols) {
                        wn[i, c] = wn[i, c] * scaled.columns[i]
                    }
                }
                model.validatePhysical(x, DoubleArray(count))
                // In the static result the reduced system is empty, reconstruction has zero
                // columns, and the whole solution is carried in offset.
                return DescriptorReduction(
                    model = model,
                    mass = WBMatrix(0, 0),
                    stiffness = WBMatrix(0, 0),
                    forcing = DoubleArray(0),
                    reconstruction = WBMatrix(count, 0),
                    offset = x,
                    initial = DoubleArray(0),
                    modeBound = 0.0,
                    maximumStep = 1e-3,
                    staticNull = wn
                )
            }
            // Split the descriptor system into differential and algebraic parts via the SVD of E.
            val outerSVD = BoundedLinearAlgebra.svd(scaled.e, budget)
            val reactiveRank = outerSVD.rank
            checkNumerical(
                reactiveRank > 0
                    && reactiveRank == model.structuralCapacitorRank + model.initialInductors.size
            )
            // Rotating into the SVD bases of E leaves Eq nonzero only in its leading reactiveRank
            // block, up to rounding, so the trailing rows are algebraic: A21·x1 + A22·x2 = b2.
            val Aq = outerSVD.u.transposed.multiplying(scaled.a).multiplying(outerSVD.v)
            val Eq = outerSVD.u.transposed.multiplying(scaled.e).multiplying(outerSVD.v)
            val Bq = outerSVD.u.transposed.applying(scaled.b)
            val E11 = Eq.block(0 until reactiveRank, 0 until reactiveRank)
            val A22 = Aq.block(reactiveRank until count, reactiveRank until count)
            val A21 = Aq.block(reactiveRank until count, 0 until reactiveRank)
            val A12 = Aq.block(0 until reactiveRank, reactiveRank until count)
            val outerNull = count - reactiveRank
            val Gamma = WBMatrix(outerNull, reactiveRank)
            var wDc = DoubleArray(0)
            // A22 must have full rank with rcond ≥ 1e-8, otherwise the build fails with
            // unsupportedIndex. Then x2 = wDc − Gamma·x1, where wDc = A22⁻¹·b2 and Gamma =
            // A22⁻¹·A21 is filled column by column. If reactiveRank equals count, wDc stays empty
            // and Gamma has no rows.
            if (count > reactiveRank) {
                val block = BoundedLinearAlgebra.svd(A22, budget)
                checkNumerical(
                    block.rank == outerNull
                        && block.rcond >= 1e-8,
                    NumericalCode.unsupportedIndex
                )
                wDc = BoundedLinearAlgebra.luSolve(A22, Bq.copyOfRange(reactiveRank, count), budget)
                for (v in 0 until reactiveRank) {
                    val gammaV = BoundedLinearAlgebra.luSolve(A22, A21.column(v), budget)
                    for (i in 0 until outerNull) {
                        Gamma[i, v] = gammaV[i]
                    }
                }
            }
            // Substituting x2 into the differential rows gives E11·x1' + (A11 − A12·Gamma)·x1 = B1
            // − A12·wDc.
            val A11 = Aq.block(0 until reactiveRank, 0 until reactiveRank).minus(A12.multiplying(Gamma))
            val B1 = Bq.copyOfRange(0, reactiveRank) - A12.applying(wDc)
            val V1 = outerSVD.v.block(0 until count, 0 until reactiveRank)
            val V2 = outerSVD.v.block(0 until count, reactiveRank until count)
            // The physical unknowns are V1·x1 + V2·x2 = (V1 − V2·Gamma)·x1 + V2·wDc; the loop
            // below then undoes the column scaling on both parts.
            val V1effective = V1.minus(V2.multiplying(Gamma))
            val offset = V2.applying(wDc)
            for (j in 0 until count) {
                offset[j] *= scaled.columns[j]
                for (i in 0 until reactiveRank) {
                    V1effective[j, i] *= scaled.columns[j]
                }
            }

            // Initial conditions from capacitor voltages and inductor currents.
            val D = WBMatrix(model.initialCapacitors.size + model.initialInductors.size, reactiveRank)
            val d = DoubleArray(D.rows)
            var row = 0
            for (capacitor in model.initialCapacitors) {
                val coefficient = V1effective.transposed.applying(capacitor.coefficient)
                for (column in 0 until reactiveRank) { D[row, column] = coefficient[column] }
                d[row] = capacitor.voltage - BoundedLinearAlgebra.dot(capacitor.coefficient, offset); row++
            }
            for (inductor in model.initialInductors) {
                for (column in 0 until reactiveRank) { D[row, column] = V1effective[inductor.branch, column] }
                d[row] = inductor.current - offset[inductor.branch]; row++
            }
            // An inconsistent set of initial values is reported as invalidInitialState; any other
            // solver error propagates unchanged.
            val solved = try {
                BoundedLinearAlgebra.solve(D, d, budget = budget)
            } catch (error: NumericalError) {
                if (error.code == NumericalCode.inconsistent) {
                    fail(NumericalCode.invalidInitialState)
                }
                throw error
            }
            // Full column rank is required so that the initial coordinates are unique.
            checkNumerical(solved.rank == reactiveRank, NumericalCode.invalidInitialState)
            val x0 = solved.value
            val block = BoundedLinearAlgebra.svd(E11, budget)
            // E11 must be well conditioned, because derivative inverts it on every call.
            checkNumerical(block.rank == reactiveRank && block.rcond >= 1e-8)
            // Per-row bound of |E11^-1 A11| including a rounding error estimate.
            val bounds = DoubleArray(reactiveRank)
            // Each column adds |E11⁻¹·A11| to the row sums, plus an error term: the residual norm
            // plus a rounding estimate scaled by reactiveRank·64·EPS, divided by the smallest
            // singular value of E11.
            for (column in 0 until reactiveRank) {
                val field = BoundedLinearAlgebra.luSolve(E11, A11.column(column), budget)
                val residual = E11.applying(field) - A11.column(column)
                val roundoff = max(1, reactiveRank) * 64 * EPS * (
                    E11.infinityNorm * BoundedLinearAlgebra.norm(field) +
                        BoundedLinearAlgebra.norm(A11.column(column))
                    )
                val errorBound = (BoundedLinearAlgebra.norm(residual) + roundoff) / block.sigma[reactiveRank - 1]
                for (index in 0 until reactiveRank) bounds[index] += abs(field[index]) + errorBound
            }
            // The largest row sum bounds the reduced rates. For example, hBound 10 gives
            // maximumStep min(1e-3, 1/2000) = 5e-4, and hBound 0 keeps 1e-3.
            val hBound = bounds.maxOrNull() ?: 0.0
            checkNumerical(hBound.isFinite())
            val reduction = DescriptorReduction(
                model,
                E11,
                A11,
                B1,
                V1effective,
                offset,
                x0,
                hBound,
                if (hBound > 0.0) min(1e-3, 1.0 / (200.0 * hBound)) else 1e-3,
                WBMatrix(count, 0)
            )
            // The start point is rebuilt from x0 and checked against the model, then against each
            // capacitor voltage within max(1e-11, 1e-10·|voltage|).
            val start = reduction.physical(
                reduction.initial,
                reduction.derivative(reduction.initial, budget),
                0.0
            )
            model.validatePhysical(start.state, start.derivative)
            for (c in model.initialCapacitors) {
                val value = BoundedLinearAlgebra.dot(c.coefficient, start.state)
                checkNumerical(
                    abs(value - c.voltage) <= max(1e-11, abs(c.voltage) * 1e-10),
                    NumericalCode.invalidInitialState
                )
            }
            return reduction
        }
    }
}
