/*
 * Pure formulas for a charge-and-field lesson: inverse-square force ratio (a distance factor of 2
 * gives 0.25), force q·E, plate field |U|/d, field work q·U, plus example values.
 */
package at.melratec.pro.lernbilder

object ChargeFieldLessonModel {
    fun pointChargeForceRatio(distanceFactor: Double): Double {
        require(distanceFactor > 0)
        return 1.0 / (distanceFactor * distanceFactor)
    }

    fun force(charge: Double, field: Double): Double = charge * field

    fun uniformField(voltageMagnitude: Double, distance: Double): Double {
        require(distance > 0)
        return kotlin.math.abs(voltageMagnitude) / distance
    }

    fun fieldWork(charge: Double, voltageAB: Double): Double = charge * voltageAB

    const val exampleField = 500.0
    const val exampleCharge = 2e-6
}
