/*
 * Bundles trace groups with token, identity, sequence number and worker state; producer defaults
 * to confirmedSolver.
 */
package at.melratec.rechenkern

data class WBPreparedBatch(
    val token: String,
    val identity: WBSimulationIdentity,
    val sequence: Long,
    val state: WBWorkerState,
    val groups: List<WBTraceGroup>,
    val producer: String = "confirmedSolver"
)
