/*
 * Describes a short circuit or unavailability, naming the affected parts by ID.
 */
package at.melratec.rechenkern

data class WBDiagnosis(val kind: Kind, val message: String, val partIDs: Set<String>) {
  enum class Kind { shortCircuit, unavailable }
}
