package at.melratec.pro.lernbilder

import kotlin.math.PI
import kotlin.math.sin

/**
 * Geometry of the phase illustration: a voltage curve and a current
 * curve lagging by lagRadians, drawn over the given number of periods
 * between x0 and x1.
 */
class ACPhaseDiagram(
    val x0: Double = 30.0,
    val x1: Double = 370.0,
    val periods: Double = 1.5,
    val lagRadians: Double = 1.0471975511965976,
) {
    /**
     * With the defaults, (370 − 30) / 1.5 ≈ 226.67 per period.
     */
    val periodWidth: Double get() = (x1 - x0) / periods
    /**
     * The sine peaks a quarter period in, here ≈ 86.67.
     */
    val voltagePeakX: Double get() = x0 + periodWidth / 4.0
    /**
     * The lag as a share of one period: the default 1.047 / 2π ≈ 0.167, about 37.8 further right.
     */
    val currentPeakX: Double get() = voltagePeakX + periodWidth * lagRadians / (2.0 * PI)

    fun voltage(fraction: Double): Double = sin(fraction * 2.0 * PI * periods)
    fun current(fraction: Double): Double = sin(fraction * 2.0 * PI * periods - lagRadians)
}
