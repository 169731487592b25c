package at.melratec.rechenkern

import kotlin.math.ulp

/**
 * Tolerance is 64 ulps of the largest operand, capped at a quarter of the interval.
 */
public object WBMemoryTiming {
    /** Prueft, ob seit [earlier] weniger als [interval] vergangen ist, mit geringer Toleranz fuer Gleitkomma-Rundung. */
    public fun tooSoon(time: Double, earlier: Double, interval: Double): Boolean =
        time - earlier < interval - minOf(64.0 * maxOf(time.ulp, earlier.ulp, interval.ulp), interval / 4.0)
}
