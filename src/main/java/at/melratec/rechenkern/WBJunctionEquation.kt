package at.melratec.rechenkern

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.expm1
import kotlin.math.ln
import kotlin.math.ln1p
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Diode / LED / Zener / TVS equation: the ideal exponential plus the reverse
 * breakdown branch, optionally in series with a resistance.
 *
 * An LED uses an emission coefficient of 2, the other junctions 1.5.
 * `value(v)` is `(current, conductance, derivative of the conductance, junction slope)`.
 */
class WBJunctionEquation(part: WBPart) {
    val thermal: Double =
        (if (part.kind == WBKind.led) 2.0 else 1.5) * WBTransistorEquation.thermal
    /**
     * Sized so the forward branch carries exactly 10 mA at forwardVoltage. The start guess below
     * reuses this, since thermal·ln1p(0.01/saturation) equals forwardVoltage.
     */
    val saturation: Double = 0.01 / expm1(part.number("forwardVoltage") / thermal)
    val resistance: Double = part.number("seriesResistance")
    val breakdown: Double = part.number("breakdownVoltage")

    /** (value, slope, curvature) of `exp(x)`, continued linearly above 120. */
    private fun exponential(x: Double): Triple<Double, Double, Double> {
        if (x > 120.0) {  // past exp(120) ≈ 1.3e52, extend to first order.
            val e = exp(120.0)
            return Triple((1.0 + x - 120.0) * e, e, 0.0)
        }
        val e = exp(x)
        return Triple(e, e, e)
    }

    /** Junction (Shockley + Zener), plus its slope and derivative, shifted by `reference`. */
    private fun junction(
        v: Double,
        reference: Double = 0.0,
    ): Value {
        val w = v + reference
        val (f, expValue, expDerivative) = exponential(w / thermal)
        // At v = -breakdown this exponent is 0, so the reverse branch carries about 1 mA there.
        val (r, expReverse, derivativeReverse) = exponential((-v - (reference + breakdown)) / thermal)
        val reverseFactor = exp(-breakdown / thermal)
        val x1 = w / thermal
        val current1 = if (x1 <= 120.0) expm1(x1) else f - 1.0
        // Both forms are equal. expm1 avoids cancellation near zero, so the current is exactly 0
        // at 0 V.
        val current2 = if (abs(x1) < 1.0) reverseFactor * expm1(-x1) else r - reverseFactor
        return Value(
            current1 * saturation - current2 * 0.001,
            (saturation * expValue + 0.001 * expReverse) / thermal,
            (saturation * expDerivative - 0.001 * derivativeReverse) / (thermal * thermal),
        )
    }

    fun value(voltage: Double): Value {
        checkNumerical(abs(voltage) <= Double.MAX_VALUE)
        if (resistance == 0.0) {
            return junction(voltage).also {
                checkNumerical(abs(it.current) <= Double.MAX_VALUE && abs(it.slope) <= Double.MAX_VALUE && abs(it.curvature) <= Double.MAX_VALUE)
            }
        }
        // Series resistance: solve r·I(w) + w = V for the junction voltage w by bracketed Newton steps.
        var lower = min(0.0, voltage)
        var upper = max(0.0, voltage)
        if (voltage > 0.0) {
            // At this w the forward branch alone gives I = V/r, so the root cannot lie higher.
            upper = min(upper, thermal * ln1p(voltage / (resistance * saturation)))
        } else if (voltage < 0.0) {
            lower = max(lower, -(breakdown + thermal * ln(-voltage / (resistance * 0.001) + exp(-breakdown / thermal))))
        }
        var shift = 0.0
        var w = min(upper, max(lower, min(max(voltage, -breakdown), thermal * ln1p(0.01 / saturation))))
        repeat(100) {
            // Deep in reverse, below half the breakdown voltage, w becomes an offset from
            // -breakdown so steps near the knee keep precision. The real junction voltage is
            // always w + shift.
            val newShift = if (w + shift < -breakdown / 2.0) -breakdown else 0.0
            if (newShift != shift) {
                val delta = shift - newShift
                shift = newShift
                w += delta
                lower += delta
                upper += delta
            }
            val value = junction(w, shift)
            val residual = resistance * value.current + w + (shift - voltage)
            if (abs(residual) <= max(1.0, abs(voltage)) * 2.0e-14) {
                // Implicit differentiation of r·I(w) + w = V gives dw/dV = 1/(1 + r·g),
                // conductance g/(1 + r·g) and curvature g'/(1 + r·g)³.
                val denominator = 1.0 + resistance * value.slope
                return Value(
                    value.current,
                    value.slope / denominator,
                    value.curvature / denominator.pow(3.0),
                    1.0 / denominator,
                )
            }
            val rising = residual > 0.0
            if (rising) upper = w else lower = w
            w -= residual / (1.0 + resistance * value.slope)
            // The residual rises with w. A Newton step that leaves the bracket falls back to
            // bisection.
            if (!(w > lower && w < upper)) w = (lower + upper) / 2.0
        }
        fail(NumericalCode.nonconvergence)
    }

    data class Value(
        val current: Double,
        val slope: Double,
        val curvature: Double,
        val junctionSlope: Double = 1.0,
    )
}
