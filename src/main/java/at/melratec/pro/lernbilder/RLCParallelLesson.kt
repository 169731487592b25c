package at.melratec.pro.lernbilder

import kotlin.math.atan2
import kotlin.math.hypot

class RLCParallelLesson(
    val conductance: Double,
    val inductiveSusceptance: Double,
    val capacitiveSusceptance: Double,
    val voltage: Double,
) {
    /**
     * Positive B is capacitive, so I_T leads U. E.g. G=0.03, B_C=0.06, B_L=0.02 gives B=0.04,
     * Y=0.05 S.
     */
    val susceptance get() = capacitiveSusceptance - inductiveSusceptance

    /** Scheinleitwert Y in Siemens. */
    val admittance get() = hypot(conductance, susceptance)

    /** Gesamtstrom I_T = U·Y in Ampere. */
    val current get() = voltage * admittance

    /** Phasenwinkel von I_T gegen U: φ_Y = atan2(B,G). */
    val phase get() = atan2(susceptance, conductance)
}
