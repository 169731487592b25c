/*
 * Computes ideal-diode rectifier values for one instant. sample maps an input voltage to the
 * output voltage, the load and source currents and the conducting diodes. waveform turns a phase
 * in turns into a sine input and passes it to sample. pulseFrequency gives the output pulse rate.
 * Each function returns null for non-finite or out-of-range input.
 */
package at.melratec.pro.lernbilder

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin

object RectifierLessonModel {
    enum class Topology { HALF_WAVE, FULL_BRIDGE }
    enum class Diode { D1, D2, D3, D4 }

    class Sample(
        val inputVoltage: Double,
        val outputVoltage: Double,
        val loadCurrent: Double,
        val sourceCurrent: Double,
        val conductingDiodes: List<Diode>,
    )

    fun sample(
        inputVoltage: Double,
        loadResistance: Double,
        topology: Topology,
    ): Sample? {
        if (!inputVoltage.isFinite() || !loadResistance.isFinite() || loadResistance <= 0.0) return null
        val rawOutputVoltage = when (topology) {
            Topology.HALF_WAVE -> max(0.0, inputVoltage)
            Topology.FULL_BRIDGE -> abs(inputVoltage)
        }
        /**
         * The current is accepted only if the output is zero or the current is positive;
         * otherwise, or when the helper gives null, the whole sample is null.
         */
        val loadCurrent = DCFoundationLessonModel.current(rawOutputVoltage, loadResistance)
            ?.takeIf { rawOutputVoltage == 0.0 || it > 0.0 }
            ?: return null
        /**
         * On the bridge's negative half wave the load current keeps its direction but the source
         * current reverses, so −10 V gives the same load current with the opposite sign at the
         * source.
         */
        val sourceCurrent = if (topology == Topology.FULL_BRIDGE && inputVoltage < 0.0) {
            -loadCurrent
        } else {
            loadCurrent
        }
        val conducting = when (topology) {
            Topology.HALF_WAVE -> if (inputVoltage > 0.0) listOf(Diode.D1) else emptyList()
            Topology.FULL_BRIDGE -> when {
                inputVoltage > 0.0 -> listOf(Diode.D1, Diode.D4)
                inputVoltage < 0.0 -> listOf(Diode.D2, Diode.D3)
                else -> emptyList()
            }
        }
        return Sample(inputVoltage, rawOutputVoltage, loadCurrent, sourceCurrent, conducting)
    }

    fun waveform(
        phaseTurns: Double,
        peakVoltage: Double,
        loadResistance: Double,
        topology: Topology,
    ): Sample? {
        if (!phaseTurns.isFinite() || !peakVoltage.isFinite() || peakVoltage < 0.0) return null
        // Kotlin's % keeps the sign of phaseTurns, so turn lies in (−1, 1): 1.25 becomes 0.25 and
        // −0.25 stays −0.25.
        val turn = phaseTurns % 1.0
        val angle = turn * 2 * PI
        // Exact quarter turns snap to exact values, because sin(angle) at half a turn is a tiny
        // nonzero number rather than 0, which would light diodes at the zero crossing.
        val normalized = when (turn) {
            0.0, 0.5, -0.5 -> 0.0
            0.25, -0.75 -> 1.0
            0.75, -0.25 -> -1.0
            else -> sin(angle)
        }
        val inputVoltage = peakVoltage * normalized
        // Rejects a product that overflowed, or one that underflowed to zero although both factors
        // are nonzero.
        if (!inputVoltage.isFinite() || (peakVoltage != 0.0 && normalized != 0.0 && inputVoltage == 0.0)) return null
        return sample(inputVoltage, loadResistance, topology)
    }

    fun pulseFrequency(sourceFrequency: Double, topology: Topology): Double? {
        if (!sourceFrequency.isFinite() || sourceFrequency <= 0.0) return null
        // The bridge passes both half waves, so a 50 Hz source pulses at 100 Hz.
        val raw = sourceFrequency * when (topology) {
            Topology.HALF_WAVE -> 1
            Topology.FULL_BRIDGE -> 2
        }
        return raw.takeIf { it.isFinite() }
    }
}
