/*
 * Reads and range-checks the parameters of two coupled windings, then derives the mutual
 * inductance and the stored magnetic energy from them.
 */
package at.melratec.rechenkern

import kotlin.math.pow
import kotlin.math.sqrt

class WBMagneticConfiguration(p: WBPart) {
    val primaryInductance = p.number("primaryInductance")
    val secondaryInductance = p.number("secondaryInductance")
    val coupling = p.number("coupling")
    val primaryResistance = p.number("primaryResistance")
    val secondaryResistance = p.number("secondaryResistance")
    val primaryInitialCurrent = p.number("primaryInitialCurrent")
    val secondaryInitialCurrent = p.number("secondaryInitialCurrent")

    /**
     * M = k·√(L1·L2). For example, L1 = 4, L2 = 1 and k = 0.5 give 0.5·2 = 1.
     */
    val mutualInductance: Double
        get() = coupling * sqrt(primaryInductance * secondaryInductance)

    init {
        // Coupling stays strictly inside ±1 and both inductances are positive, which keeps the
        // energy below positive whenever either current is nonzero.
        wbCheck(
            primaryInductance in 1e-6..1000.0 &&
                secondaryInductance in 1e-6..1000.0 &&
                coupling in -0.9999..0.9999 &&
                primaryResistance in 1e-6..1e6 &&
                secondaryResistance in 1e-6..1e6 &&
                primaryInitialCurrent in -200.0..200.0 &&
                secondaryInitialCurrent in -200.0..200.0,
            "invalidParameter",
            "Transformator: Induktivitäten, Kopplung oder Wicklungswerte"
        )
    }

    /**
     * Completed-square form of ½(L1·i1² + 2M·i1·i2 + L2·i2²). For example, L1 = 4, L2 = 1, k = 0.5
     * with currents 1 and 2 give first = 2 and second = 2, so 0.5·(9 + 3) = 6.
     */
    fun energy(primary: Double, secondary: Double): Double {
        val first = sqrt(primaryInductance) * primary
        val second = sqrt(secondaryInductance) * secondary
        return 0.5 * ((first + coupling * second).pow(2) + (1 - coupling * coupling) * second * second)
    }
}
