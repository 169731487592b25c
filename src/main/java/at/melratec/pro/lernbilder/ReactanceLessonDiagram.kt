/*
 * Holds fixed coil and capacitor values and a plot box for a reactance-over-frequency chart, and
 * maps frequency and reactance to drawing coordinates; the curves cross near 50.3 Hz and 158.1 Ω.
 */
package at.melratec.pro.lernbilder

import kotlin.math.PI
import kotlin.math.sqrt

class ReactanceLessonDiagram {
    val inductance = 0.5
    val capacitance = 20e-6
    val maximumFrequency = 100.0
    val maximumReactance = 400.0
    val x0 = 60.0
    val x1 = 350.0
    val bottom = 310.0
    val height = 220.0
    fun inductiveReactance(frequency: Double) = 2 * PI * frequency * inductance
    fun capacitiveReactance(frequency: Double) = if (frequency > 0) 1.0 / (2 * PI * frequency * capacitance)
        else Double.POSITIVE_INFINITY
    val resonanceFrequency get() = 1.0 / (2 * PI * sqrt(inductance * capacitance))
    val resonanceReactance get() = sqrt(inductance / capacitance)
    /**
     * This is where XC equals maximumReactance: 1/(20e-6 · 2π · 400) ≈ 19.9 Hz, the top of the
     * chart.
     */
    val capacitorVisibleFromFrequency get() = 1.0 / (capacitance * 2 * PI * maximumReactance)
    fun x(frequency: Double) = x0 + (x1 - x0) * frequency / maximumFrequency
    fun y(reactance: Double) = bottom - height * reactance / maximumReactance
    val crossingX get() = x(resonanceFrequency)
    val crossingY get() = y(resonanceReactance)
}
