/*
 * Mutable relay state: excitation, contact, pending switch time, last transition.
 */
package at.melratec.rechenkern

data class WBRelayState(var excited: Boolean = false, var contactClosed: Boolean = false, var pendingUntil: Double? = null, var lastTransition: Double? = null)
