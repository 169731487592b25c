/*
 * Limits the simulation work for relays: every event uses up integration budget, and too many
 * digital changes or fast contact bounce fail.
 */
package at.melratec.rechenkern

class WBRelayWorkBudget(yieldsOnExhaustion: Boolean = false) {
    private var digitalChanges = 0
    val integration = NumericalBudget(16_384L, yieldsOnExhaustion)
    private val transitions = mutableListOf<Double>()
    fun digitalChange() {
        digitalChanges++
        integration.checkpoint(32)
        // More than 2048 digital changes exhaust the budget.
        checkNumerical(digitalChanges <= 2_048, NumericalCode.budget)
    }
    fun sourceChange() {
        integration.checkpoint(32)
    }
    fun contactChange(time: Double) {
        integration.checkpoint(32)
        // Only transitions within the last 0.0001 time units remain, so eight of them in that
        // window count as chattering.
        transitions.removeAll { time - it >= 0.0001 }
        transitions.add(time)
        checkNumerical(transitions.size < 8, NumericalCode.budget)
    }
}
