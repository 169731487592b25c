/*
 * Projects the state onto the control and output rows by dot products and passes both sums to the
 * transistor equation.
 */
package at.melratec.rechenkern

data class WBNonlinearTransistor(
    val id: String,
    val control: DoubleArray,
    val output: DoubleArray,
    val equation: WBTransistorEquation,
) {
    fun values(state: DoubleArray): List<WBTerminalJet> = equation.currents(
        u = BoundedLinearAlgebra.dot(control, state),
        v = BoundedLinearAlgebra.dot(output, state),
    )
}
