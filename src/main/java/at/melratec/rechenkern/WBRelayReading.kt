/*
 * Snapshot of a relay: coil current, excitation, contact and switching times.
 */
package at.melratec.rechenkern

data class WBRelayReading(val current: Double, val excited: Boolean, val contactClosed: Boolean, val pendingUntil: Double?, val lastTransition: Double?)
