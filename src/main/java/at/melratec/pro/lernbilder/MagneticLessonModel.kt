/*
 * Computes the force on a current-carrying conductor: conductorForce returns the magnitude of
 * field·current·length·sin(angle), and outwardForce returns the signed product without an angle.
 */
package at.melratec.pro.lernbilder

import kotlin.math.abs
import kotlin.math.sin

object MagneticLessonModel {
    fun conductorForce(
        field: Double,
        current: Double,
        length: Double,
        angle: Double,
    ): Double = abs(field * current * length * sin(angle))

    fun outwardForce(
        fieldUp: Double,
        currentRight: Double,
        length: Double,
    ): Double = fieldUp * currentRight * length
}
