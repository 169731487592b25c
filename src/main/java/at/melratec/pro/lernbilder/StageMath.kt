/*
 * Scalar timing helpers: ramp maps s onto 0..1 between a and b, bump rises over a..b and falls
 * over c..d, and ease and back reshape progress.
 */
package at.melratec.pro.lernbilder

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sign
import kotlin.math.truncate

object StageMath {
    fun clamp(x: Double) = x.coerceIn(0.0, 1.0)
    fun ramp(s: Double, a: Double, b: Double) = clamp((s - a) / (b - a))
    fun bump(s: Double, a: Double, b: Double, c: Double, d: Double) =
        ramp(s, a, b) * (1 - ramp(s, c, d))
    fun ease(t: Double) = if (t < 0.5) 4 * t * t * t else 1 - (-2 * t + 2).pow(3.0) / 2
    /**
     * Ends at exactly 0 and 1 but overshoots between, e.g. t=0.8 gives about 1.053.
     */
    fun back(t: Double): Double {
        if (t <= 0.0) return 0.0
        if (t >= 1.0) return 1.0
        val u = t - 1
        return 1 + 2.9 * u.pow(3.0) + 1.9 * u.pow(2.0)
    }
    /** Rounds halves away from zero. */
    fun rounded(x: Double): Double =
        if (abs(x - truncate(x)) == 0.5) truncate(x) + sign(x) else round(x)
    fun mix(a: Double, b: Double, t: Double) = a + (b - a) * t
}
