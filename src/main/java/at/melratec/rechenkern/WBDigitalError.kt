/*
 * Runtime exception for logic failures, carrying the affected part IDs and a reason.
 */
package at.melratec.rechenkern

class WBDigitalError(val partIDs: Set<String>, val reason: String) : RuntimeException("Logik: $reason")
