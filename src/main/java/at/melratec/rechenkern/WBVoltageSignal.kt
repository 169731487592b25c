/*
 * Describes a periodic voltage source by waveform, amplitude, frequency, offset, duty and edge
 * ramp time, all validated on construction. Each period maps to a phase in [0, 1). valuePhase
 * turns a phase into a voltage and its time derivative, and phaseKnots lists the phases where that
 * derivative jumps. A WBVoltageSignalClock supplies the phase for value and the anchor that
 * nextBreakpoint uses to turn knots back into times. Both value overloads and nextBreakpoint first
 * pass checkTimeResolution.
 */
package at.melratec.rechenkern

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.ulp

data class WBVoltageSignal(
    val waveform: WBVoltageWaveform,
    val amplitude: Double = 5.0,
    val frequency: Double = 50.0,
    val phaseDegrees: Double = 0.0,
    val offset: Double = 0.0,
    val duty: Double = 0.5,
    val transitionTime: Double = 0.0,
    val internalResistance: Double = 0.0
) {
    /**
     * The init block's validation runs before this body, so an invalid parameter is reported
     * before a wrong part kind.
     */
    constructor(p: WBPart) : this(
        parseWaveform(p), p.number("amplitude"), p.number("frequency"), p.number("phase"),
        p.number("offset"), p.number("duty"), p.number("transitionTime"), p.number("internalResistance")
    ) { wbCheck(p.kind == WBKind.signalVoltage, "unknownModel", p.model) }

    init {
        val ok = listOf(amplitude, frequency, phaseDegrees, offset, duty, transitionTime, internalResistance).all { it.isFinite() }
            && abs(amplitude) <= 1e6 && abs(offset) <= 1e6 && frequency in 1e-6..1e6
            && abs(phaseDegrees) <= 360 && duty in 0.0..1.0 && transitionTime >= 0 && internalResistance in 0.0..1e9
        wbCheck(ok, "invalidParameter", "Signalquelle")
        if (waveform == WBVoltageWaveform.square || waveform == WBVoltageWaveform.pulse) {
            // Each ramp is centred on its switching phase, so it may at most fill the shorter of
            // the high and low parts; at 50 Hz and duty 0.5 that limit is 0.01 s.
            val maxTransition = min(duty, 1 - duty) / frequency
            val gradient = if (transitionTime == 0.0) 0.0 else 2 * abs(amplitude) / transitionTime
            wbCheck(transitionTime <= maxTransition && (transitionTime == 0.0 || (transitionTime * frequency / 2 > 0 && gradient.isFinite())), "invalidParameter", "Flankenzeit")
        } else wbCheck(transitionTime == 0.0, "invalidParameter", "Flankenzeit nur bei Rechteck/Puls")
    }

    val dcValue: Double get() = offset + if (waveform == WBVoltageWaveform.dc) amplitude else 0.0
    fun isConstant(): Boolean =
        waveform == WBVoltageWaveform.dc
            || amplitude == 0.0
            || ((waveform == WBVoltageWaveform.square || waveform == WBVoltageWaveform.pulse)
                && (duty == 0.0 || duty == 1.0))

    /**
     * Lists phases in [0, 1) where the slope changes abruptly, in ascending order, and is empty
     * for constant and sine signals.
     */
    val phaseKnots: List<Double>
        get() {
            if (isConstant()) return emptyList()
            return when (waveform) {
                WBVoltageWaveform.dc, WBVoltageWaveform.sine -> emptyList()
                WBVoltageWaveform.sawtooth -> listOf(0.0)
                WBVoltageWaveform.triangle -> listOf(0.0, 0.5)
                else -> {
                    if (transitionTime == 0.0) listOf(0.0, duty) else {
                        val ramp = this.ramp
                        listOf(ramp.riseEnd, ramp.fallStart, ramp.fallEnd, ramp.riseStart).distinct().sorted()
                    }
                }
            }
        }

    private data class Ramp(val length: Double, val riseEnd: Double, val fallStart: Double, val fallEnd: Double, val riseStart: Double)
    /**
     * Gives the ramp geometry in phase units: length is the full ramp width, the rise is centred
     * on phase 0 and the fall on duty. Example: 50 Hz, duty 0.5 and transitionTime 0.002 give
     * length 0.1, riseEnd 0.05, fallStart 0.45, fallEnd 0.55 and riseStart 0.95.
     */
    private val ramp: Ramp
        get() {
            val limit = min(duty, 1 - duty)
            // At exactly the maximum ramp time, the limit is used directly, so rounding cannot
            // separate ramp ends that must touch and merge in phaseKnots.
            val timeScale = if (transitionTime == limit / frequency) limit else transitionTime * frequency
            val length = timeScale / 2
            val fallEnd = duty + length
            return Ramp(
                timeScale,
                length,
                if (timeScale == duty) length else duty - length,
                fallEnd,
                if (timeScale == 1 - duty) fallEnd else 1 - length
            )
        }

    /**
     * Takes the shortest gap between neighbouring knots, including the wrap from the last knot to
     * the first one of the next period.
     */
    private val smallestPhaseInterval: Double
        get() = if (phaseKnots.isEmpty()) if (waveform == WBVoltageWaveform.sine && !isConstant()) 1.0 / 128.0 else 1.0
        else phaseKnots.zip(phaseKnots.drop(1) + (phaseKnots[0] + 1)).minOf { it.second - it.first }

    /**
     * For a varying signal, a time fails once 16 ulps of it, converted to phase, reach the
     * smallest phase interval. Example: a 50 Hz square with duty 0.5 has interval 0.5 and fails
     * once ulp(time) reaches 2^-10, that is, from 2^42 s on.
     */
    fun checkTimeResolution(time: Double) {
        wbCheck(time.isFinite() && time >= 0, "invalidParameter", "Simulationszeit")
        if (isConstant()) return
        // Ist die Zeitauflösung zu grob für das kleinste Phasenintervall, wird die Quelle abgelehnt.
        if (16 * time.ulp * frequency >= smallestPhaseInterval) throw WBSignalError()
    }

    /** Wert zur absoluten Zeit; an Eckpunkten gilt der rechte Wert. */
    fun value(time: Double, clock: WBVoltageSignalClock): WBSignalValue {
        checkTimeResolution(time)
        val phase = if (isConstant()) 0.0 else clock.phase(time, this)
        return valuePhase(phase, WBSignalSide.right)
    }

    /** Linker oder rechter Wert an einem Signal-Eckpunkt. */
    fun value(breakpoint: WBSignalBreakpoint, side: WBSignalSide): WBSignalValue {
        checkTimeResolution(breakpoint.time)
        wbCheck(breakpoint.phase in phaseKnots, "invalidParameter", "Signal-Eckpunkt")
        return valuePhase(breakpoint.phase, side)
    }

    /**
     * At the edge itself, the left side still counts as before it and the right side as after it,
     * which yields the two one-sided limits.
     */
    private fun phaseBefore(side: WBSignalSide, phase: Double, edge: Double): Boolean =
        if (side == WBSignalSide.left) phase <= edge else phase < edge

    private fun valuePhase(rawPhase: Double, side: WBSignalSide): WBSignalValue {
        if (amplitude == 0.0) return WBSignalValue(offset, 0.0)
        var phase = rawPhase
        // The left value at phase 0 is taken from the end of the previous period, for example +1
        // instead of -1 for a sawtooth.
        if (phase == 0.0 && side == WBSignalSide.left) phase = 1.0
        var baseValue: Double
        var baseSlope: Double
        when (waveform) {
            WBVoltageWaveform.dc -> { baseValue = 1.0; baseSlope = 0.0 }
            WBVoltageWaveform.sine -> {
                val angle = 2 * PI * phase
                baseValue = sin(angle)
                baseSlope = 2 * PI * cos(angle)
            }
            WBVoltageWaveform.triangle ->
                if (phaseBefore(side, phase, 0.5)) { baseValue = -1 + 4 * phase; baseSlope = 4.0 }
                else { baseValue = 3 - 4 * phase; baseSlope = -4.0 }
            WBVoltageWaveform.sawtooth -> { baseValue = -1 + 2 * phase; baseSlope = 2.0 }
            else ->
                if (duty == 0.0) { baseValue = 0.0; baseSlope = 0.0 }
                else if (duty == 1.0) { baseValue = 1.0; baseSlope = 0.0 }
                else if (transitionTime == 0.0) {
                    baseValue = if (phaseBefore(side, phase, duty)) 1.0 else 0.0
                    baseSlope = 0.0
                } else {
                    val ramp = this.ramp
                    // Ramps are linear and pass 0.5 at phase 0 and at duty. With the example ramp,
                    // phase 0.45 gives 1, 0.5 gives 0.5 and 0.55 gives 0.
                    if (phaseBefore(side, phase, ramp.riseEnd)) { baseValue = 0.5 + phase / ramp.length; baseSlope = 1 / ramp.length }
                    else if (phaseBefore(side, phase, ramp.fallStart)) { baseValue = 1.0; baseSlope = 0.0 }
                    else if (phaseBefore(side, phase, ramp.fallEnd)) { baseValue = 0.5 - (phase - duty) / ramp.length; baseSlope = -1 / ramp.length }
                    else if (phaseBefore(side, phase, ramp.riseStart)) { baseValue = 0.0; baseSlope = 0.0 }
                    else { baseValue = (phase - ramp.riseStart) / ramp.length; baseSlope = 1 / ramp.length }
                }
        }
        if (waveform == WBVoltageWaveform.square) {
            baseValue = baseValue * 2 - 1
            baseSlope = baseSlope * 2
        }
        // Multiplying the per-phase slope by frequency gives volts per second.
        return WBSignalValue(offset + amplitude * baseValue, amplitude * baseSlope * frequency)
    }

    /** Nächster Eckpunkt nach der gegebenen Zeit, oder null ohne Eckpunkte. */
    fun nextBreakpoint(time: Double, clock: WBVoltageSignalClock): WBSignalBreakpoint? {
        checkTimeResolution(time)
        if (phaseKnots.isEmpty()) return null
        val scaled = clock.anchorPhase + frequency * (time - clock.anchorTime)
        if (!scaled.isFinite()) throw WBSignalError()
        var first: WBSignalBreakpoint? = null
        for (knot in phaseKnots) {
            // For each knot, four neighbouring periods are tried, so rounding in floor or in the
            // division cannot skip the next crossing. Example: anchor at time 0 and phase 0, a 50
            // Hz square and time 0.013 give 0.02 for knot 0 and 0.03 for knot 0.5, so the result
            // is 0.02.
            val base = kotlin.math.floor(scaled - knot)
            val candidates = listOf(-1.0, 0.0, 1.0, 2.0).map { offset ->
                clock.anchorTime + ((base + offset + knot - clock.anchorPhase) / frequency)
            }
            // At the anchor time, an exact candidate for a knot other than the anchor phase is
            // rejected as contradictory.
            if (time == clock.anchorTime && clock.anchorPhase != knot && time in candidates) throw WBSignalError()
            val after = candidates.filter { it.isFinite() && it > time }.minOrNull()
                ?: throw WBSignalError()
            checkTimeResolution(after)
            if (first == null || after < first.time) first = WBSignalBreakpoint(after, knot)
        }
        return first
    }

    companion object {
        fun parseWaveform(p: WBPart): WBVoltageWaveform =
            WBVoltageWaveform.entries.firstOrNull { it.name == p.parameters["waveform"] as? String }
                ?: throw WBError("invalidParameter", "Signalform")

        /**
         * Non-edge waveforms get transitionTime 0, because init rejects any other value for them.
         */
        fun selecting(waveform: WBVoltageWaveform, parameters: Map<String, Any?>): Map<String, Any?> =
            parameters.toMutableMap().apply { put("waveform", waveform.name) }
                .also { if (waveform != WBVoltageWaveform.square && waveform != WBVoltageWaveform.pulse) it["transitionTime"] = 0.0 }

        val defaults: Map<String, Any> get() = WBKind.signalVoltage.defaults
    }
}
