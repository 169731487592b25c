/*
 * An immutable value that carries a worker's credentials, starting state and run limits; the
 * nested state stays mutable.
 */
package at.melratec.rechenkern

data class WBWorkPermit(
    val token: String,
    val identity: WBSimulationIdentity,
    val sequence: Long,
    val state: WBWorkerState,
    val channels: List<WBChannel>,
    val target: Double,
    val maximumMacros: Int,
    val budget: NumericalBudget
)
