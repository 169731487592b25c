/*
 * Carries a value together with its first partial derivatives with respect to two inputs, stored
 * in u and v, and its second partials uu, uv and vv, so arithmetic on these jets carries
 * derivatives forward. Sums and scalar products act on each component, the jet product applies the
 * product rule to second order, and each unary function applies the chain rule f'·x' for first and
 * f''·x'·x' + f'·x'' for second partials.
 */
package at.melratec.rechenkern

data class WBTerminalJet(
    val value: Double,
    val u: Double = 0.0,
    val v: Double = 0.0,
    val uu: Double = 0.0,
    val uv: Double = 0.0,
    val vv: Double = 0.0,
) {
    val finite: Boolean
        get() = listOf(value, u, v, uu, uv, vv).all { it.isFinite() }

    operator fun unaryMinus(): WBTerminalJet = times(-1.0)

    operator fun plus(b: WBTerminalJet): WBTerminalJet =
        WBTerminalJet(
            value + b.value,
            u + b.u,
            v + b.v,
            uu + b.uu,
            uv + b.uv,
            vv + b.vv,
        )

    operator fun minus(b: WBTerminalJet): WBTerminalJet = plus(b.unaryMinus())

    operator fun times(b: Double): WBTerminalJet =
        WBTerminalJet(value * b, u * b, v * b, uu * b, uv * b, vv * b)

    /**
     * Second-order product rule, for example (pq)_uu = p_uu·q + 2·p_u·q_u + p·q_uu; the mixed term
     * adds both cross products.
     */
    operator fun times(b: WBTerminalJet): WBTerminalJet {
        val p = value
        val q = b.value
        val pu = u
        val qu = b.u
        val pv = v
        val qv = b.v
        return WBTerminalJet(
            p * q,
            pu * q + p * qu,
            pv * q + p * qv,
            uu * q + 2.0 * pu * qu + p * b.uu,
            uv * q + pu * qv + pv * qu + p * b.uv,
            vv * q + 2.0 * pv * qv + p * b.vv,
        )
    }

    // Above 120 the function is continued linearly to avoid overflow; the second derivative is then zero.
    fun expMinusOne(): WBTerminalJet {
        val clamped = minOf(value, 120.0)
        val exact = kotlin.math.exp(clamped)
        // Beyond the clamp e is zero, so the second partials keep only exact·uu and so on, while
        // exact stays exp(120) for the first partials.
        val e = if (value > 120.0) 0.0 else exact
        // For example, value 121 gives f = 2·exp(120) − 1, the tangent at 120 extended by one;
        // below the clamp expm1 keeps precision near zero.
        val f = if (value > 120.0) (value + 1.0 - 120.0) * exact - 1.0 else kotlin.math.expm1(value)
        return WBTerminalJet(f, exact * u, exact * v, e * u * u + exact * uu, e * u * v + exact * uv, e * v * v + exact * vv)
    }

    fun reciprocal(): WBTerminalJet {
        // For 1/x the first derivative is −1/x² and the second 2/x³; a zero value yields
        // non-finite components, which finite reports.
        val inv = 1.0 / value
        val f1 = -inv * inv
        val f2 = 2.0 * inv * inv * inv
        return WBTerminalJet(
            inv,
            f1 * u,
            f1 * v,
            f2 * u * u + f1 * uu,
            f2 * u * v + f1 * uv,
            f2 * v * v + f1 * vv,
        )
    }

    fun hyperbolicTangent(): WBTerminalJet {
        val t = kotlin.math.tanh(value)
        // tanh' = 1 − t² and tanh'' = −2t(1 − t²), both reusing t.
        val f1 = 1.0 - t * t
        val f2 = -2.0 * t * f1
        return WBTerminalJet(
            t,
            f1 * u,
            f1 * v,
            f2 * u * u + f1 * uu,
            f2 * u * v + f1 * uv,
            f2 * v * v + f1 * vv,
        )
    }
}
