/*
 * Holds a capacitor's id, coefficient vector, initial voltage and capacitance.
 */
package at.melratec.rechenkern

data class WBCapacitorInitialState(
    val id: String,
    val coefficient: DoubleArray,
    val voltage: Double,
    val capacitance: Double,
)
