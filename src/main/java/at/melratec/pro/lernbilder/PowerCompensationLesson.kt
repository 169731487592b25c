package at.melratec.pro.lernbilder

import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.tan

/**
 * Blindleistungskompensation. A machine draws [activePower] (real power P, W) and
 * [reactivePower] (reactive power Q, VAR) — therefore
 * [apparentPower] S = √(P² + Q²), power factor cos φ = P / S.
 *
 * Consumers (motors/inductors) have inductive Q (>0) → the current lags the voltage.
 * Capacitors deliver capacitive Q (<0) → they cancel Q partially or wholly. They do not
 * change P, but lower S and thereby the current I = S/U.
 */
class PowerCompensationLesson(
    /** Active power P in W. */
    val activePower: Double,
    /** Reactive power Q in VAR (inductive >0, capacitive <0). */
    val reactivePower: Double,
    /** RMS voltage U in V. */
    val voltage: Double,
) {
    /** Apparent power S = √(P² + Q²) in VA. */
    val apparentPower: Double
        get() = hypot(activePower, reactivePower)

    /** Current in A (I = S / U). */
    val current: Double
        get() = apparentPower / voltage

    /** Power factor cos φ = P / S. */
    val powerFactor: Double
        get() = activePower / apparentPower

    /** Phase shift φ in rad between voltage and current (atan2(Q, P)). */
    val phase: Double
        get() = atan2(reactivePower, activePower)

    /**
     * Instantaneous power p(t) at angle [angle] (rad) in W.
     *
     * U(t) = U₀·sin(ω*t) and the current lags by [phase]:
     * i(t) = I₀·sin(ω*t−φ) — the amplitudes are U₀ = U·√2, I₀ = I·√2.
     * p(t) = U(t)·i(t) = 2·S·sin(ω*t)·sin(ω*t−φ) =
     * P·(1−cos(2*ω*t)) + Q·sin(2*ω*t) — oscillates around P; for φ = 0
     * (resistive load) p ∝ sin² ≥ 0.
     */
    fun instantaneousPower(angle: Double): Double =
        2.0 * apparentPower * sin(angle) * sin(angle - phase)

    /**
     * New lesson after connecting a compensation with capacitive reactive power
     * [capacitorVars] (VAR): Q_new = Q − Qc.
     * P and the voltage stay; Q, S and I change.
     */
    fun compensating(capacitorVars: Double) =
        PowerCompensationLesson(activePower, reactivePower - capacitorVars, voltage)

    /**
     * Example for requiredVars: P = 10000 W and cos φ from 0.8 to 0.95 gives 10000 · (0.75 −
     * 0.329) ≈ 4213 VAR. A target below the initial factor gives a negative value, and a factor
     * outside −1…1 makes acos return NaN.
     */
    companion object {
        /**
         * Required capacitive compensation power to change cos φ from
         * [initialFactor] to [targetFactor], given the constant real power [activePower]:
         * Qc = P · (tan φ₁ − tan φ₂) with φ = acos(cos φ).
         * Returns a value in VAR, suitable for [compensating].
         */
        fun requiredVars(activePower: Double, initialFactor: Double, targetFactor: Double): Double =
            activePower * (tan(acos(initialFactor)) - tan(acos(targetFactor)))

        /**
         * Compensation capacitance in F from the compensation power
         * [vars] (VAR) at mains voltage [voltage] (V) and frequency
         * [frequency] (Hz): C = Qc / (ω*U²).
         */
        fun capacitance(vars: Double, voltage: Double, frequency: Double): Double =
            vars / (frequency * (2.0 * PI) * voltage * voltage)
    }
}
