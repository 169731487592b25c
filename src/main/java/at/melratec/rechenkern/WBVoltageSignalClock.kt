/*
 * Tracks a signal's phase as a fraction of a cycle, measured from an anchor time and phase. phase
 * brackets the query time between the nearest phase-knot crossings and interpolates linearly
 * between them. reconfigured re-anchors the clock at a switch time, so the phase stays continuous
 * except for the change in phase offset.
 */
package at.melratec.rechenkern

data class WBVoltageSignalClock private constructor(val anchorTime: Double, val anchorPhase: Double) {

    /**
     * Anchors at time zero; for example, -90 degrees gives -0.25, which is normalized to 0.75.
     */
    constructor(signal: WBVoltageSignal) : this(0.0, anchorPhase = normalized(signal.phaseDegrees / 360.0))

    fun phase(time: Double, signal: WBVoltageSignal): Double {
        signal.checkTimeResolution(time)
        if (time == anchorTime) return anchorPhase
        val unwrapped = (time - anchorTime) * signal.frequency + anchorPhase
        if (!unwrapped.isFinite()) {
            throw WBSignalError()
        }
        var lower: WBSignalBreakpoint? = null
        var upper: WBSignalBreakpoint? = null
        // Knot 0.0 is always treated as a breakpoint.
        val knots = if (signal.phaseKnots.contains(0.0)) {
            signal.phaseKnots
        } else {
            listOf(0.0) + signal.phaseKnots
        }
        for (knot in knots) {
            val raw = kotlin.math.floor(unwrapped - knot)
            // Corrects rounding in floor so that this cycle's crossing falls at or before time and
            // the next crossing falls after it.
            val cycle = when {
                phaseEvent(knot, signal, raw) > time -> raw - 1.0
                phaseEvent(knot, signal, raw + 1.0) <= time -> raw + 1.0
                else -> raw
            }
            val start = phaseEvent(knot, signal, cycle)
            val end = phaseEvent(knot, signal, cycle + 1.0)
            if (!start.isFinite() || !end.isFinite() || !(start <= time) || !(end > time)) {
                throw WBSignalError()
            }
            // Keeps the latest crossing at or before time and the earliest crossing after it.
            if (lower == null || start > lower.time) lower = WBSignalBreakpoint(start, knot)
            if (upper == null || end < upper.time) upper = WBSignalBreakpoint(end, knot)
        }
        val before = lower ?: throw WBSignalError()
        val after = upper ?: throw WBSignalError()
        if (time == before.time) return before.phase
        val beforePhase = before.phase
        // A next knot past the cycle boundary gets its phase plus one. For example, with frequency
        // 50, knots 0 and 0.5, and time 0.011: before is (0.01, 0.5), after is (0.02, 0),
        // afterPhase becomes 1.0, and exact is 0.55.
        val afterPhase = if (after.phase > beforePhase) after.phase else after.phase + 1.0
        val belowNextKnot = Math.nextDown(afterPhase)
        val exact = beforePhase + (time - before.time) * signal.frequency
        // Clamping stops the phase from reaching the next knot before that knot's crossing time.
        val ordered = kotlin.math.min(belowNextKnot, kotlin.math.max(beforePhase, exact))
        return normalized(ordered)
    }

    /** Time at which the given phase knot is crossed in the given cycle. */
    private fun phaseEvent(phaseKnot: Double, signal: WBVoltageSignal, cycle: Double): Double =
        anchorTime + (cycle + phaseKnot - anchorPhase) / signal.frequency

    fun reconfigured(previous: WBVoltageSignal, next: WBVoltageSignal, time: Double): WBVoltageSignalClock {
        // Takes the phase under the old signal, then shifts it by the change in degrees; going
        // from 30 to 120 degrees adds 0.25.
        val phase = phase(time, previous)
        next.checkTimeResolution(time)
        return WBVoltageSignalClock(
            time,
            normalized(
                phase +
                    (next.phaseDegrees - previous.phaseDegrees) / 360.0
            )
        )
    }

    companion object {
        fun normalized(value: Double): Double {
            // Kotlin's % keeps the sign of the dividend, so -0.25 stays -0.25 here and is lifted
            // to 0.75.
            val result = value % 1.0
            return if (result < 0.0) result + 1.0 else result
        }
    }
}
