/*
 * Resistor between nodes a and b with its resistance value.
 */
package at.melratec.rechenkern

data class WBResistiveBranch(val a: Int, val b: Int, val resistance: Double)
