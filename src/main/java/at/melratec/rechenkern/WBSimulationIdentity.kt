/*
 * Identifies one simulation run by document, revision, netlist hash and analysis kind, with fixed
 * registry and numerics tags and fresh random session and trace IDs unless given.
 */
package at.melratec.rechenkern

import java.util.UUID

/**
 * As a data class, two identities are equal only when every field matches, including the random
 * IDs.
 */
data class WBSimulationIdentity(
    val documentID: String,
    val revision: Long,
    val netlistHash: String,
    val analysis: WBAnalysisKind,
    val registry: String = "SB04-MULTIPORT-1",
    val numerics: String = "W04-GAUSS2-1",
    val session: String = UUID.randomUUID().toString(),
    val trace: String = UUID.randomUUID().toString(),
    val traceGeneration: Long = 1,
    val configuration: Long = 1,
    val segment: Long = 1,
    val controlGeneration: Long = 1,
)
