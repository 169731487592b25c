/*
 * Decides an on/off state from a voltage with separate on and off thresholds, treating values
 * within a small rounding tolerance of the active threshold as already crossed.
 */
package at.melratec.rechenkern

import kotlin.math.max
import kotlin.math.min
import kotlin.math.ulp

object WBVoltageHysteresis {
    /** Rundungstoleranz von 64 ULP, höchstens ein Viertel der Hysteresebreite. */
    fun roundingTolerance(voltage: Double, threshold: Double, gap: Double): Double {
        return min(64.0 * max(voltage.ulp, threshold.ulp), gap / 4.0)
    }

    fun active(voltage: Double, on: Double, off: Double, previous: Boolean): Boolean {
        val tolerance = roundingTolerance(voltage, if (previous) off else on, on - off)
        return if (previous) voltage > off + tolerance else voltage >= on - tolerance
    }
}
