package at.melratec.rechenkern

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.ulp

/**
 * Numerics "W04-GAUSS2-1": the 2-stage Gauss-Legendre method (order 4, A-stable) on the reduced
 * system mass·x' = forcing − stiffness·x. The error of one full step is estimated against two half
 * steps with the Richardson factor 2⁴ − 1 = 15.
 */
object GaussLegendreStepper {
    private val offset = sqrt(3.0) / 6.0
    private val coefficients = arrayOf(doubleArrayOf(0.25, 0.25 - offset), doubleArrayOf(0.25 + offset, 0.25))

    fun step(
        reduction: DescriptorReduction,
        start: WBPhysicalPoint,
        initialWidth: Double,
        localEnd: Double,
        budget: NumericalBudget
    ): WBAcceptedStep {
        checkNumerical(localEnd > start.time && initialWidth > 0 && initialWidth.isFinite(), NumericalCode.budget)
        var width = initialWidth
        var attempts = 0
        while (true) {
            budget.checkpoint(3)
            attempts += 1
            val rest = localEnd - start.time
            // A leftover of at most 1e-12 or 32 ulps after this step is taken into it, as the linear
            // dynamics count such a gap as reached.
            val h = minOf(width, reduction.maximumStep, rest).let { if (rest - it <= maxOf(1.0e-12, 32.0 * localEnd.ulp)) rest else it }
            // The last step lands exactly on localEnd instead of a rounded sum.
            val end = if (h == rest) localEnd else start.time + h
            val middle = start.time + (end - start.time) / 2.0
            // The width has collapsed once the half point cannot be told apart from its ends.
            checkNumerical(h > 1.0e-12 && middle > start.time && middle < end, NumericalCode.budget)
            if (reduction.dimension == 0) {
                val empty = DoubleArray(0)
                return WBAcceptedStep(reduction.physical(empty, empty, middle), reduction.physical(empty, empty, end),
                    h, minOf(2.0 * h, reduction.maximumStep), 0.0, attempts)
            }
            val x = start.reducedState
            val full = integrate(reduction, x, end - start.time, budget)
            val half = integrate(reduction, x, middle - start.time, budget)
            val two = integrate(reduction, half, end - middle, budget)
            val error = stateError(reduction, full, two)
            // Order 4: the step scales with error^(−1/5), between a quarter and twice the width.
            val proposal = minOf(reduction.maximumStep, maxOf(0.25, minOf(2.0, 0.9 * maxOf(error, 1.0e-12).pow(-0.2))) * h)
            if (error > 1.0) {
                width = proposal
                continue
            }
            val left = reduction.physical(half, reduction.derivative(half, budget), middle)
            val right = reduction.physical(two, reduction.derivative(two, budget), end, error)
            return WBAcceptedStep(left, right, h, proposal, error, attempts)
        }
    }

    // Solves the stage equations mass·kᵢ = forcing − stiffness·(x + h·Σⱼ aᵢⱼ·kⱼ) and returns
    // x + h/2·(k₁ + k₂).
    private fun integrate(reduction: DescriptorReduction, x: DoubleArray, h: Double, budget: NumericalBudget): DoubleArray {
        val n = reduction.dimension
        val matrix = WBMatrix(2 * n, 2 * n)
        val rhs = reduction.forcing - reduction.stiffness.applying(x)
        for (stage in 0 until 2) {
            for (other in 0 until 2) {
                for (row in 0 until n) {
                    for (column in 0 until n) {
                        val mass = if (stage == other) reduction.mass[row, column] else 0.0
                        matrix[stage * n + row, other * n + column] = mass + h * coefficients[stage][other] * reduction.stiffness[row, column]
                    }
                }
            }
        }
        val stages = BoundedLinearAlgebra.luSolve(matrix, rhs.append(rhs), budget)
        return DoubleArray(n) { x[it] + h / 2.0 * (stages[it] + stages[n + it]) }
    }

    // Capacitor voltages and inductor currents, 1e-5 relative plus 1e-8 (voltage) or 1e-10
    // (current) absolute, as the linear dynamics weigh them.
    private fun stateError(reduction: DescriptorReduction, coarse: DoubleArray, fine: DoubleArray): Double {
        val model = reduction.model
        val one = reduction.physical(coarse, coarse, 0.0).state
        val two = reduction.physical(fine, fine, 0.0).state
        var worst = 0.0
        for (capacitor in model.initialCapacitors) {
            val before = BoundedLinearAlgebra.dot(capacitor.coefficient, one)
            val after = BoundedLinearAlgebra.dot(capacitor.coefficient, two)
            worst = maxOf(worst, abs(before - after) / (15.0 * (maxOf(abs(before), abs(after)) * 1.0e-5 + 1.0e-8)))
        }
        for (inductor in model.initialInductors) {
            val before = one[inductor.branch]
            val after = two[inductor.branch]
            worst = maxOf(worst, abs(before - after) / (15.0 * (maxOf(abs(before), abs(after)) * 1.0e-5 + 1.0e-10)))
        }
        return worst
    }
}
