/*
 * Diode-circuit formulas that reject invalid input through require, which throws
 * IllegalArgumentException.
 */
package at.melratec.pro.lernbilder

/**
 * Der Diodenweg rechnet mit einer festen Durchlassspannung als Annahme.
 */
internal object DiodeLessonModel {
    fun assumedForwardCurrent(supply: Double, drop: Double, resistance: Double): Double {
        require(drop >= 0.0 && resistance > 0.0)
        // Below the drop no current flows. Example: supply 5, drop 2 and 150 Ω give 0.02 A, while
        // a supply of 1 gives 0.
        return maxOf(0.0, supply - drop) / resistance
    }

    fun resistance(supply: Double, forwardVoltage: Double, forwardCurrent: Double): Double {
        require(supply > forwardVoltage && forwardVoltage >= 0.0 && forwardCurrent > 0.0)
        // This is the inverse of the formula above: 5 V, 2 V and 0.02 A give 150 Ω.
        return (supply - forwardVoltage) / forwardCurrent
    }
}
