/*
 * Immutable value pairing an owner and simulation identity with a section revision and run state.
 */
package at.melratec.rechenkern

data class WBControlContext(
    val owner: String,
    val identity: WBSimulationIdentity,
    val sectionRevision: Long,
    val state: WBRunState,
)
