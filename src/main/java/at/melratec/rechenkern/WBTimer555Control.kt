/*
 * Tracks the power and output state of a 555 timer from sampled pin voltages. target applies reset
 * first, then trigger against half the control voltage, then threshold against control, and keeps
 * the previous output when none decides. crossing reports whether a step would leave the valid
 * bounds or change state, and update commits the new state or throws WBDigitalError for invalid
 * voltages.
 */
package at.melratec.rechenkern

import kotlin.math.abs
import kotlin.math.max

data class WBTimer555Control(
    var outputHigh: Boolean,
    var powered: Boolean = false,
    var lastTransition: Double? = null,
) {
    // Bit 1: powered, bit 0: output high.
    val word: Int
        get() = (if (outputHigh) 1 else 0) or (if (powered) 2 else 0)

    /**
     * Strict less-than with a tolerance scaled by the larger magnitude, at least 1, so values
     * equal up to rounding do not count as below.
     */
    private fun below(a: Double, b: Double): Boolean = a < b - max(1.0, max(abs(a), abs(b))) * 1.4210854715202004e-14
    private fun isPowered(v: WBTimer555Voltages): Boolean = !below(v.supply, 4.5)
    private fun target(v: WBTimer555Voltages): Boolean =
        if (!isPowered(v) || below(v.reset, 0.7)) false
        else if (below(v.trigger, v.control / 2.0)) true
        else if (below(v.control, v.threshold)) false else outputHigh

    private fun valid(v: WBTimer555Voltages): Boolean {
        if (!listOf(v.supply, v.trigger, v.reset, v.control, v.threshold, v.output).all { it.isFinite() }) return false
        if (v.supply < -1.0e-6 || v.supply > 16.000001 || v.connected.size != 3) return false
        if (!v.connected.all { it }) return false
        // Unpowered, the pin voltages are not required to lie within the supply range.
        if (!isPowered(v)) return true
        return listOf(v.trigger, v.reset, v.control, v.threshold).all { it >= -1.0e-6 && it <= v.supply + 1.0e-6 }
    }

    fun crossing(v: WBTimer555Voltages): Boolean =
        !valid(v) || isPowered(v) != powered || target(v) != outputHigh

    fun update(v: WBTimer555Voltages, id: String, time: Double) {
        if (!valid(v)) throw WBDigitalError(
            setOf(id),
            "555: Versorgung verpolt/über 16 V, Steuerspannung außerhalb der Versorgung oder TRIG/RESET/THRES ohne äußere Verbindung.",
        )
        val target = target(v)
        val powered = isPowered(v)
        // lastTransition moves only when output or power actually changes.
        if (target != outputHigh || powered != this.powered) lastTransition = time
        outputHigh = target
        this.powered = powered
    }
}
