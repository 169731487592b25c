/*
 * Holds an identifier, a coefficient row and a junction equation.
 */
package at.melratec.rechenkern

data class WBNonlinearJunction(
    val id: String,
    val coefficient: DoubleArray,
    val equation: WBJunctionEquation,
)
