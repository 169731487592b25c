/*
 * Carries the voltages read for a logic part: its supply, each input, the output signals and
 * per-input connection flags.
 */
package at.melratec.rechenkern

data class WBLogicVoltages(
    val supply: Double,
    val inputs: List<Double>,
    val signal: Double,
    val connected: List<Boolean>,
    val complementSignal: Double? = null,
    val outputSignals: List<Double> = emptyList()
)
