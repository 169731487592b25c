package at.melratec.pro.lernbilder

import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Serien-RLC-Kreis aus festen Lernwerten. Impedanz, Serienstrom, Teilspannungen
 * und Phasenwinkel werden aus den eingetragenen Grundgrößen berechnet.
 */
class RLCSeriesLesson(
    val resistance: Double,
    val inductiveReactance: Double,
    val capacitiveReactance: Double,
    val voltage: Double,
) {
    /**
     * Positive X is inductive, giving a positive phase. E.g. R=30, X_L=60, X_C=20: X=40, Z=50,
     * U=100 gives I=2.
     */
    val reactance get() = inductiveReactance - capacitiveReactance

    /** Impedanz Z = sqrt(R²+(X_L-X_C)²) in Ohm. */
    val impedance get() = hypot(resistance, reactance)

    /** Gemeinsamer Serienstrom I = U/Z in Ampere. */
    val current get() = voltage / impedance

    val resistorVoltage get() = current * resistance
    /**
     * U_L and U_C are in opposition, so each may exceed U (here 120 V against 100 V).
     */
    val inductorVoltage get() = current * inductiveReactance
    val capacitorVoltage get() = current * capacitiveReactance

    /** Phasenwinkel von U gegen I: φ = atan2(X_L-X_C,R). */
    val phase get() = atan2(reactance, resistance)
}
