/*
 * Holds and advances the simulated state of one digital component: power, classified input levels,
 * an output word whose bit 0 is the logic level, and a delayed pending output. update checks the
 * voltages, applies the power decision and classifies the inputs. It then handles the component
 * through the first matching branch: register, memory, probe, input or clock source, or gate.
 * Register, memory and gate branches schedule changes through pendingWord and pendingUntil and
 * commit them once the deadline is reached within a few ulp, while sources switch at once.
 * crossing reports, without changing state, whether new voltages would alter any of it.
 */
package at.melratec.rechenkern

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.ulp

internal data class WBLogicControl(
    var powered: Boolean = false,
    var inputs: List<Boolean> = emptyList(),
    var outputWord: Int = 0,
    var pendingWord: Int? = null,
    var pendingUntil: Double? = null,
    var lastTransition: Double? = null,
    var clockOrigin: Double = 0.0,
    var clockNext: Double? = null,
    var memory: WBMemoryState? = null,
    var register: WBRegisterState? = null,
) {
    /**
     * Reading tests bit 0 only; writing replaces the whole word with 0 or 1, so any higher bits
     * are dropped.
     */
    var outputHigh: Boolean
        get() = outputWord and 1 != 0
        set(value) { outputWord = if (value) 1 else 0 }

    /**
     * Same bit-0 view of pendingWord; assigning null clears the pending word.
     */
    var pendingValue: Boolean?
        get() = pendingWord?.let { it and 1 != 0 }
        set(value) { pendingWord = value?.let { if (it) 1 else 0 } }

    /**
     * copy() alone would share the inputs list and nested states, so these are copied too.
     */
    fun deepCopy(): WBLogicControl = copy(
        inputs = inputs.toList(), memory = memory?.copy(previous = memory?.previous?.toList()), register = register?.deepCopy()
    )
    /**
     * Null when neither a delayed output nor a clock edge is scheduled.
     */
    val nextDeadline: Double? get() = listOfNotNull(pendingUntil, clockNext).minOrNull()

    private fun clockEdges(time: Double, config: WBLogicConfiguration): Triple<Double, Double, Double> {
        // Example: origin 0, frequency 2, duty 0.5, time 0.8 gives floor(1.6) = 1, so start 0.5,
        // fall 0.75, next 1.0.
        val uncheckedIndex = floor(max(0.0, (time - clockOrigin) * config.frequency))
        val index = when {
            // Rounding in the product can put the index one period off; these checks shift it so
            // that start <= time < next.
            uncheckedIndex > 0 && time < clockOrigin + uncheckedIndex / config.frequency -> uncheckedIndex - 1
            time >= clockOrigin + (uncheckedIndex + 1) / config.frequency -> uncheckedIndex + 1
            else -> uncheckedIndex
        }
        val start = clockOrigin + index / config.frequency
        val fall = clockOrigin + (index + config.duty) / config.frequency
        return Triple(start, fall, clockOrigin + (index + 1) / config.frequency)
    }

    /** Gibt den Pegel zum Zeitpunkt und die Zeit der nächsten Flanke zurück. */
    fun clock(time: Double, config: WBLogicConfiguration): Pair<Boolean, Double> {
        // With the example above, time 0.8 is past fall 0.75, so this returns LOW and the next
        // edge 1.0.
        val (_, fall, next) = clockEdges(time, config)
        val high = time < fall
        return high to if (high) fall else next
    }

    fun crossing(values: WBLogicVoltages, config: WBLogicConfiguration): Boolean {
        // Uses the same 1e-6 V tolerance as update, so any voltage that update would reject counts
        // as a crossing.
        if (values.supply < -1e-6 || values.supply > 15.0 + 1e-6) return true
        // The previous powered state is passed in, so the decision may depend on it.
        val isPowered = config.powered(values.supply, powered)
        if (isPowered != powered) return true
        if (!isPowered) return false
        values.inputs.forEachIndexed { index, voltage ->
            if (voltage < -1e-6 || voltage > values.supply + 1e-6) return true
            // The stored level is passed to classify, so a voltage between thresholds keeps its
            // old level and is not a crossing.
            if (config.classify(voltage, values.supply, inputs.getOrNull(index)) != inputs.getOrNull(index)) return true
        }
        return false
    }

    /**
     * Übernimmt den anstehenden Ausgangswert, sobald pendingUntil erreicht ist. Die Toleranz basiert auf
     * ulp um beide Zeitwerte.
     */
    private fun commitMemoryOutputIfDue(time: Double) {
        val until = pendingUntil ?: return
        // The tolerance is four ulp of the larger time, so a deadline computed as time + delay
        // still counts as reached despite rounding.
        val span = 4.0 * max(time.ulp, until.ulp)
        val value = pendingWord
        if (until <= time + span && value != null) {
            outputWord = value
            pendingWord = null
            pendingUntil = null
            // Records the commit time, which can lie slightly after the scheduled pendingUntil.
            lastTransition = time
        }
    }

    private fun updateError(id: String, message: String): Nothing = throw WBDigitalError(setOf(id), message)

    fun update(values: WBLogicVoltages, config: WBLogicConfiguration, id: String, time: Double) {
        if (!values.supply.isFinite() || values.supply < -1e-6 || values.supply > 15.0 + 1e-6) {
            updateError(id, "Versorgung verpolt oder über 15 V. Prüfe V+ und V−.")
        }
        val wasPowered = powered
        powered = config.powered(values.supply, powered)
        if (!powered) {
            // Losing power discards inputs, any scheduled output and the clock deadline.
            inputs = emptyList(); pendingValue = null; pendingUntil = null; clockNext = null
            val initial = config.initialWord
            memory = null
            register = null
            // lastTransition changes only if the reset really changes the output.
            if (outputWord != initial) { outputWord = initial; lastTransition = time }
            return
        }
        // Each power-up restarts the clock phase at the current time.
        if (!wasPowered) clockOrigin = time
        inputs = values.inputs.mapIndexed { index, voltage ->
            if (values.connected.getOrNull(index) != true) {
                updateError(id, "Eingang ohne äußeren Bezugspfad. Verbinde ihn mit einer Quelle oder einem definierten Signal.")
            }
            if (!voltage.isFinite() || voltage < -1e-6 || voltage > values.supply + 1e-6) {
                updateError(id, "Eingang außerhalb der Versorgungsschienen.")
            }
            // The old level serves as hysteresis state; a first reading between the thresholds has
            // none and fails.
            config.classify(voltage, values.supply, inputs.getOrNull(index)) ?: updateError(
                id,
                "Anfangspegel zwischen den Schmitt-Schwellen; weder LOW noch HIGH ist festgelegt.",
            )
        }
        config.register?.let { register ->
            val state = this.register?.deepCopy() ?: WBRegisterState(register.initial)
            val accepted = state.observe(inputs, time, register, id)
            this.register = state
            // Commits a due output first, so it is not mistaken for a still-pending one below.
            if (!inputs[3]) commitMemoryOutputIfDue(time)
            if (accepted != null) {
                val until = pendingUntil
                // A different word accepted while an earlier one is still waiting beyond the
                // tolerance is an error.
                if (!inputs[3] && until != null && until > time + 4 * max(time.ulp, until.ulp) && accepted != pendingWord) {
                    updateError(id, "Neue Übernahme vor Ablauf der Ausgangsverzögerung. Verlangsame den Takt oder verkürze die Modellverzögerung.")
                }
                // Accepting the current output word cancels any scheduled change.
                if (accepted == outputWord) {
                    pendingWord = null
                    pendingUntil = null
                } else if (accepted != pendingWord) {
                    pendingWord = accepted
                    pendingUntil = time + config.delay
                }
            }
            // Commits at once when config.delay is zero or the deadline is already reached.
            commitMemoryOutputIfDue(time)
            return
        }
        config.memory?.let { memory ->
            val state = this.memory?.copy() ?: WBMemoryState(memory.initialHigh)
            val accepted = state.observe(inputs, time, memory, id)
            this.memory = state
            // Same order as the register branch, with the commit guarded by both inputs[2] and
            // inputs[3].
            if (!inputs[2] && !inputs[3]) commitMemoryOutputIfDue(time)
            if (accepted != null) {
                val until = pendingUntil
                if (!inputs[2] && !inputs[3] && until != null && until > time + 4 * max(time.ulp, until.ulp) && accepted != pendingValue) {
                    updateError(id, "Neue Übernahme vor Ablauf der Ausgangsverzögerung. Verlangsame den Takt oder verkürze die Modellverzögerung.")
                }
                if (accepted == outputHigh) { pendingValue = null; pendingUntil = null }
                else if (pendingValue != accepted) { pendingValue = accepted; pendingUntil = time + config.delay }
            }
            commitMemoryOutputIfDue(time)
            return
        }
        // A probe only classifies its inputs and never drives an output.
        if (config.kind == WBKind.logicProbe) return
        if (config.kind == WBKind.logicInput || config.kind == WBKind.logicClock) {
            val desired = when (config.kind) {
                WBKind.logicClock -> {
                    val (start, fall, next) = clockEdges(time, config)
                    // At large times the three edges can round together and no longer be strictly
                    // ordered.
                    if (listOf(start, fall, next).any { !it.isFinite() } || !(start < fall && fall < next)) {
                        updateError(id, "HIGH- und LOW-Zeit sind an diesem Zeitpunkt nicht mehr auflösbar. Starte die Zeit neu oder reduziere die Taktfrequenz.")
                    }
                    val clock = clock(time, config)
                    if (clock.second <= time) {
                        updateError(id, "Der nächste Takttermin ist nicht mehr auflösbar. Starte die Zeit neu oder reduziere die Taktfrequenz.")
                    }
                    clockNext = clock.second
                    clock.first
                }
                else -> config.manualHigh
            }
            // Sources switch without config.delay.
            if (desired != outputHigh) { outputHigh = desired; lastTransition = time }
            return
        }
        // Example: delay 2, desired differs at time 5, so the change is scheduled for 7 and later
        // calls with the same result keep that deadline.
        val desired = config.result(inputs)
        if (desired == outputHigh) {
            pendingValue = null
            pendingUntil = null
        } else if (pendingValue != desired) {
            pendingValue = desired
            pendingUntil = time + config.delay
        }
        val deadline = pendingUntil
        // A zero delay makes the deadline equal to time, so the gate switches in the same call.
        if (deadline != null && deadline <= time + 4 * max(time.ulp, deadline.ulp)) {
            outputHigh = desired; pendingUntil = null; pendingValue = null; lastTransition = time
        }
    }
}
