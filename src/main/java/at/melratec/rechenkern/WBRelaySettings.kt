/*
 * Reads the relay's thresholds and delays from a part's numeric parameters.
 */
package at.melratec.rechenkern

import kotlin.math.abs

class WBRelaySettings(p: WBPart) {
    val pickup = p.number("pickupCurrent")
    val release = p.number("releaseCurrent")
    val operateDelay = p.number("operateDelay")
    val releaseDelay = p.number("releaseDelay")
    /**
     * Hysteresis: with pickup 0.1 and release 0.05, a current of 0.07 keeps an excited relay
     * excited but does not excite it.
     */
    fun excitation(current: Double, previous: Boolean): Boolean {
        val magnitude = abs(current)
        return if (previous) magnitude > release else magnitude >= pickup
    }
}
