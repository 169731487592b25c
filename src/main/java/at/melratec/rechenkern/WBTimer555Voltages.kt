/*
 * Bundles six timer pin voltages with a list of connected flags.
 */
package at.melratec.rechenkern

data class WBTimer555Voltages(
    val supply: Double,
    val trigger: Double,
    val reset: Double,
    val control: Double,
    val threshold: Double,
    val output: Double,
    val connected: List<Boolean>
)
