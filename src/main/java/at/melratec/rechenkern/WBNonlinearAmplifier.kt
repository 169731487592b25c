/*
 * Evaluates a nonlinear amplifier against a state vector through dot products of its difference,
 * supply and input-plus rows with the state. validate hands these sums to the equation's checks,
 * values builds three branch values with gradients and optional directional gradients, and
 * terminalCurrents turns those branches into five terminal currents.
 */
package at.melratec.rechenkern

import kotlin.math.hypot
import kotlin.math.pow

data class WBNonlinearAmplifier(
    val id: String,
    val label: String,
    val outputVariable: Int,
    val difference: DoubleArray,
    val supply: DoubleArray,
    val output: DoubleArray,
    val inputPlus: DoubleArray,
    val equation: WBAmplifierEquation,
) {
    /**
     * The minus input is derived as plus minus the difference sum, so the equation gets both input
     * levels although only their difference row is stored.
     */
    fun validate(state: DoubleArray) {
        val plus = BoundedLinearAlgebra.dot(inputPlus, state)
        equation.validate(
            supply = BoundedLinearAlgebra.dot(supply, state),
            inputPlus = plus,
            inputMinus = plus - BoundedLinearAlgebra.dot(difference, state),
            label = label,
        )
    }

    /**
     * Branches come in a fixed order: equation target, input-resistance current, output limiter;
     * terminalCurrents reads indexes 1 and 2 by position.
     */
    fun values(
        state: DoubleArray,
        direction: DoubleArray? = null,
    ): List<WBAmplifierBranchValue> {
        val diffValue = BoundedLinearAlgebra.dot(difference, state)
        val powerValue = BoundedLinearAlgebra.dot(supply, state)
        val jet = equation.target(diffValue, powerValue)
        val outputValue = state[outputVariable]
        val diffDot = direction?.let { BoundedLinearAlgebra.dot(difference, it) } ?: 0.0
        val powerDot = direction?.let { BoundedLinearAlgebra.dot(supply, it) } ?: 0.0
        val outputDiffusion = DoubleArray(output.size) {
            -jet.u * difference[it] - jet.v * supply[it]
        }
        val outputDiffusionDot = DoubleArray(output.size) {
            -((jet.uu * diffDot + jet.uv * powerDot) * difference[it] +
                (jet.uv * diffDot + jet.vv * powerDot) * supply[it])
        }
        // Smooth approximation of max(0, -output) with its first and second derivative.
        val reference = hypot(outputValue, 1e-9)
        // First derivative of the limiter value (x/r - 1)/2: output 0 gives -0.5, output -1 gives
        // about -1 and output 1 gives about 0.
        val limiterValue = (outputValue / reference - 1.0) / 2.0
        // Second derivative eps²/(2r³) is near zero away from zero output, and below it is scaled
        // by the direction's output component.
        val limiterSlope = (1e-9 / reference)
            .pow(2.0) / (2.0 * reference)
        val limiterDot = direction?.get(outputVariable) ?: 0.0
        val limiterGradient = DoubleArray(state.size).also { it[outputVariable] = limiterValue }
        val limiterDiffusion = DoubleArray(state.size).also {
            it[outputVariable] = limiterSlope * limiterDot
        }
        val results = listOf(
            WBAmplifierBranchValue(-jet.value, outputDiffusion, outputDiffusionDot),
            WBAmplifierBranchValue(
                diffValue / equation.inputResistance,
                DoubleArray(difference.size) { difference[it] / equation.inputResistance },
                DoubleArray(state.size),
            ),
            WBAmplifierBranchValue(
                (reference - outputValue) / 2.0,
                limiterGradient,
                limiterDiffusion,
            ),
        )
        // Whether every value, gradient and directional gradient is finite is passed to
        // checkNumerical before the list is returned.
        checkNumerical(results.all {
            it.value.isFinite() &&
                it.gradient.all(Double::isFinite) &&
                it.directionalGradient.all(Double::isFinite)
        })
        return results
    }

    fun terminalCurrents(state: DoubleArray): DoubleArray {
        val branches = values(state)
        val outputCurrent = state[outputVariable]
        // The five entries sum to zero: the input current appears once with each sign, and the
        // last entry cancels both the output and the limiter current.
        return doubleArrayOf(
            outputCurrent,
            branches[1].value,
            -branches[1].value,
            branches[2].value,
            -(outputCurrent + branches[2].value),
        )
    }
}
