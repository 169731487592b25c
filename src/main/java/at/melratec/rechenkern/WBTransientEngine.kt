/*
 * Adds discrete switching state to the continuous electrical solver for relays, timed relays,
 * sensors, logic parts and 555 timers, with every map keyed by part id. Construction builds
 * per-kind settings and states, carrying state over from a previous engine that shows the same
 * document id. It then builds the electrical engine from the merged switch and output-word maps
 * and reconciles once. Each advance runs on a deep copy that is adopted only on success. Each
 * cycle reconciles, integrates up to the earliest deadline, breakpoint or crossing, and reconciles
 * again. Reconciliation rebuilds the electrical engine after every committed change until nothing
 * changes. The settings maps and the mutable state maps are shared by all methods and are swapped
 * together by adopt.
 */
package at.melratec.rechenkern

import kotlin.math.abs

/**
 * Transient wrapper around [WBContinuousEngine] that adds relay, timed relay,
 * sensor, logic and 555 timer state.
 *
 * Relays never switch in the numerical integrator's trial step. Electromagnet and sensor crossings
 * and logic deadlines truncate the linear stage, configured delays queue
 * contact or output changes, and only those commits rebuild the electrical engine.
 */
class WBTransientEngine private constructor() {
    companion object {
        const val step = 0.001
        const val currentLimit = 200.0
    }

    /**
     * Replaced by a freshly built engine whenever the switch or output-word maps change; the
     * private setter keeps every replacement inside this class.
     */
    internal lateinit var electrical: WBContinuousEngine
        private set
    /**
     * Settings maps are built once per engine and only ever replaced whole. The mutable state maps
     * have their entries replaced by updated copies during reconciliation.
     */
    private var settings: Map<String, WBRelaySettings> = emptyMap()
    private var mechanisms: MutableMap<String, WBRelayState> = mutableMapOf()
    private var timerSettings: Map<String, WBTimerSettings> = emptyMap()
    private var controllers: MutableMap<String, WBTimedControl> = mutableMapOf()
    private var sensorSettings: Map<String, WBSensorSettings> = emptyMap()
    private var sensors: MutableMap<String, WBSensorControl> = mutableMapOf()
    private var logicSettings: Map<String, WBLogicConfiguration> = emptyMap()
    private var logic: MutableMap<String, WBLogicControl> = mutableMapOf()
    private var timer555States: MutableMap<String, WBTimer555Control> = mutableMapOf()

    val document: WorkbenchDocument get() = electrical.document
    val time: Double get() = electrical.time
    val capacitorVoltages: Map<String, Double> get() = electrical.capacitorVoltages.toMap()
    val inductorCurrents: Map<String, Double> get() = electrical.inductorCurrents.toMap()
    val windingCurrents: Map<WBWindingKey, Double>
        get() = electrical.windingCurrents.toMap()
    val hasCapacitor: Boolean get() = electrical.hasCapacitor
    /**
     * Kotlin map `+` keeps the right-hand value on a duplicate key, so a sensor id also used by a
     * timed relay or relay would win here.
     */
    private val switches: Map<String, Boolean>
        get() = mechanisms.mapValues { it.value.contactClosed } +
            controllers.mapValues { it.value.outputActive } +
            sensors.mapValues { it.value.outputActive }
    /**
     * Logic output words and 555 words are merged the same way; a 555 entry overrides a logic
     * entry with the same id.
     */
    private val outputWords: Map<String, Int>
        get() = logic.mapValues { it.value.outputWord } +
            timer555States.mapValues { it.value.word }

    /** Builds an engine for [document], keeping state from [previous] when it shows the same document. */
    constructor(document: WorkbenchDocument, previous: WBTransientEngine? = null) : this() {
        // True only when a previous engine exists and its document carries the same id; every
        // carry-over below depends on this.
        val sameDoc = previous?.document?.id == document.id
        var createdSettings = mutableMapOf<String, WBRelaySettings>()
        var createdTimerSettings = mutableMapOf<String, WBTimerSettings>()
        var createdSensorSettings = mutableMapOf<String, WBSensorSettings>()
        var createdLogicSettings = mutableMapOf<String, WBLogicConfiguration>()
        val relays = document.parts.filter { it.kind == WBKind.relay }
        relays.forEach { part ->
            WorkbenchModelRegistry.validate(part)
            val setting = WBRelaySettings(part)
            createdSettings[part.id] = setting
            // The previous state is copied so that updating this engine never mutates the previous
            // one.
            var state = if (sameDoc) previous!!.mechanisms[part.id]?.copy() else null
            if (state == null) state = WBRelayState(contactClosed = part.initialContact)
            // Parameter changes other than the initial values cancel a pending transition.
            val previousPart = if (sameDoc) previous!!.document.part(part.id) else null
            if (previousPart != null) {
                val initialKeys = setOf("initialCurrent", "initialContact")
                // Only parameters other than the two initial values are compared. Editing only
                // initialContact keeps a pending transition, while editing a delay clears it.
                if (previousPart.parameters.filterKeys { it !in initialKeys } != (part.parameters.filterKeys { it !in initialKeys })) {
                    state.pendingUntil = null
                }
            }
            mechanisms[part.id] = state
        }
        document.parts.filter { it.kind == WBKind.timedRelay }.forEach { part ->
            WorkbenchModelRegistry.validate(part)
            val setting = WBTimerSettings(part)
            createdTimerSettings[part.id] = setting
            // A timed relay's state survives only when its configuration is unchanged; otherwise a
            // fresh control starts its clock at the previous engine's time, or 0.
            val preserved = if (sameDoc) previous!!.controllers[part.id]?.takeIf {
                it.configuration == setting.configuration
            } else null
            controllers[part.id] = preserved?.deepCopy() ?: WBTimedControl(
                    setting.configuration, if (sameDoc) previous!!.time else 0.0)
        }
        document.parts.filter { it.kind == WBKind.sensor }.forEach { part ->
            WorkbenchModelRegistry.validate(part)
            val setting = WBSensorSettings(part)
            createdSensorSettings[part.id] = setting
            val oldSetting = if (sameDoc) previous!!.sensorSettings[part.id] else null
            val oldState = if (sameDoc) previous!!.sensors[part.id] else null
            // Sensor state is kept when quantity and activeBelow match, so changing only the
            // measured value or the thresholds keeps the current output.
            sensors[part.id] = if (oldSetting != null && oldSetting.quantity == setting.quantity
                    && oldSetting.activeBelow == setting.activeBelow && oldState != null) {
                oldState.copy()
            } else {
                WBSensorControl()
            }
        }

        document.parts.filter { it.kind?.isLogic == true }.forEach { part ->
            WorkbenchModelRegistry.validate(part)
            val setting = WBLogicConfiguration(part)
            createdLogicSettings[part.id] = setting
            // A missing or new logic part starts from its configured initial word, with its clock
            // anchored at the previous time.
            var state = if (sameDoc) previous!!.logic[part.id]?.deepCopy() else null
            if (state == null) state = WBLogicControl(
                    outputWord = setting.initialWord, clockOrigin = if (sameDoc) previous!!.time else 0.0)
            // Parameter changes other than the initial values reset the
            // affected parts of the state.
            val oldSetting = if (sameDoc) previous!!.logicSettings[part.id] else null
            // The parameter comparison runs only when the settings are not equivalent, and it
            // ignores initialHigh and initialValue.
            if (oldSetting != null && !oldSetting.equivalent(setting)) {
                val old = previous!!.document.part(part.id)
                if (old?.parameters?.filterKeys { it != "initialHigh" && it != "initialValue" }
                                != part.parameters.filterKeys { it != "initialHigh" && it != "initialValue" }) {
                    if (oldSetting.kind != setting.kind && (oldSetting.kind.isLogicMemory || setting.kind.isLogicMemory)) {
                        // Stored bits must not carry over when a memory
                        // element changes kind.
                        state = WBLogicControl(outputWord = setting.initialWord, clockOrigin = previous.time)
                    }
                    // A pending word on a memory element is rescheduled from the previous time
                    // using the new delay. On any other kind, the pending change is dropped.
                    val pending = state.pendingWord
                    if (setting.kind.isLogicMemory && pending != null) {
                        state.pendingUntil = previous.time + setting.delay
                        state.pendingWord = pending
                    } else {
                        state.pendingUntil = null
                        state.pendingValue = null
                    }
                    // Changed input thresholds or kind invalidate the recorded input levels, so
                    // they are cleared and re-sampled.
                    if (oldSetting.low != setting.low || oldSetting.high != setting.high
                            || oldSetting.kind != setting.kind) {
                        state.inputs = emptyList()
                    }
                    // A new frequency, duty or kind restarts the clock phase at the previous time
                    // and forgets the scheduled edge.
                    if (oldSetting.frequency != setting.frequency
                                    || oldSetting.duty != setting.duty
                                    || oldSetting.kind != setting.kind) {
                        state.clockOrigin = previous.time
                        state.clockNext = null
                    }
                }
            }
            logic[part.id] = state
        }

        document.parts.filter { it.kind == WBKind.timer555 }.forEach { part ->
            WorkbenchModelRegistry.validate(part)
            val setting = WBTimer555Configuration(part)
            // A 555 state is carried over whenever the document id matches, even if its
            // configuration changed; only new parts start from initialHigh.
            val preserved = if (sameDoc) previous!!.timer555States[part.id]?.copy() else null
            timer555States[part.id] = preserved ?: WBTimer555Control(setting.initialHigh)
        }
        // Direct logic loops are rejected before any electrical engine is built, and only when
        // logic parts exist.
        if (createdLogicSettings.isNotEmpty()) {
            WBLogicTopology.rejectDirectLoops(WorkbenchNetlist.build(document))
        }
        // The settings maps are assigned after all loops so that switches and outputWords, read
        // next, see complete state maps.
        logicSettings = createdLogicSettings
        settings = createdSettings
        timerSettings = createdTimerSettings
        sensorSettings = createdSensorSettings
        electrical = WBContinuousEngine(
                document, if (sameDoc) previous!!.electrical else null, switches, outputWords)
        // Commits anything already due at build time. For example, a relay whose initial contact
        // disagrees with its coil excitation and whose delay is zero switches immediately.
        reconcile(WBRelayWorkBudget())
    }

    /**
     * Takes references, not copies, so the source engine must not be used afterwards unless its
     * mutable parts are replaced, as deepCopy does.
     */
    private fun adopt(next: WBTransientEngine) {
        electrical = next.electrical
        settings = next.settings
        mechanisms = next.mechanisms
        timerSettings = next.timerSettings
        controllers = next.controllers
        sensorSettings = next.sensorSettings
        sensors = next.sensors
        logicSettings = next.logicSettings
        logic = next.logic
        timer555States = next.timer555States
    }

    /** Deep copy of the complete hybrid state. */
    fun deepCopy(): WBTransientEngine {
        // adopt first shares the immutable settings maps; each mutable map and the electrical
        // engine are then replaced with copies.
        val result = WBTransientEngine()
        result.adopt(this)
        result.electrical = electrical.deepCopy()
        result.mechanisms = mechanisms.mapValues { it.value.copy() }.toMutableMap()
        result.controllers = controllers.mapValues { it.value.deepCopy() }.toMutableMap()
        result.sensors = sensors.mapValues { it.value.copy() }.toMutableMap()
        result.logic = logic.mapValues { it.value.deepCopy() }.toMutableMap()
        result.timer555States = timer555States.mapValues { it.value.copy() }.toMutableMap()
        return result
    }

    /**
     * Builds without a previous engine, so every state returns to its initial value and time to 0.
     */
    fun restart() { adopt(WBTransientEngine(document)) }

    fun snapshot(): WBTransientFrame {
        return decorate(electrical.snapshot())
    }

    /** Advances by [duration] on a copy and adopts the result once the step has completed. */
    fun advance(duration: Double, captureScopeSamples: Boolean = false): WBTransientFrame {
        val candidate = deepCopy()
        // Rejects non-finite durations and end times outside the double range before any work is
        // done.
        checkNumerical(abs(duration) <= Double.MAX_VALUE
                && abs(time + maxOf(0.0, duration)) <= Double.MAX_VALUE)
        // An exception before `adopt` leaves this engine unchanged.
        val frame = candidate.advanceInPlace(duration, captureScopeSamples)
        // Report progress against the full requested duration.
        if (duration > 0) {
            // Progress spans the whole request, while advanceInPlace covers at most one second.
            // Advancing 3 from time 2 gives a span of 2 to 5 with the frame ending no later than
            // 3.
            frame.advanceProgress = WBAdvanceProgress(time, time + duration, frame.time,
                    frame.advanceProgress?.workLimited == true)
        }
        // A cancellation detected here still leaves this engine unchanged, because adopt has not
        // yet run.
        checkCancellation()
        adopt(candidate)
        return frame
    }

    /** Attach user-visible mechanical/control-circuit details without widening the electrical frame. */
    private fun decorate(input: WBTransientFrame): WBTransientFrame {
        // Copied so the frame returned by the electrical engine is never modified.
        val frame = input.copy()
        val coilCurrents = inductorCurrents
        // Coil current is read from the inductor current stored under the relay id, and 0 when
        // absent.
        frame.relays = mechanisms.mapValues { (id, state) ->
            WBRelayReading(coilCurrents[id] ?: 0.0, state.excited, state.contactClosed,
                    state.pendingUntil, state.lastTransition)
        }
        val controlByIdentity = electrical.controlVoltages
        frame.controls = controllers.mapValues { (id, state) ->
            val terminals = controlByIdentity[id]
            WBControlReading(terminals?.supply ?: 0.0, terminals?.input ?: 0.0,
                    state.powered, state.inputActive, state.outputActive,
                    state.nextDeadline, state.lastTransition)
        }
        // Sensors without settings are dropped rather than reported with defaults.
        frame.sensors = sensors.mapNotNull { (id, state) ->
            val setting = sensorSettings[id] ?: return@mapNotNull null
            id to WBSensorReading(setting.quantity, setting.value,
                    controlByIdentity[id]?.supply ?: 0.0, state.powered,
                    state.outputActive, state.lastTransition)
        }.toMap()
        val logicByIdentity = electrical.logicVoltages
        frame.logic = logic.mapNotNull { (id, state) ->
            val setting = logicSettings[id] ?: return@mapNotNull null
            val terminals = logicByIdentity[id] ?: return@mapNotNull null
            // A probe has no driven output, so its single output is reported as null while the
            // per-pin list is still filled.
            val output = if (setting.kind == WBKind.logicProbe) null else state.outputHigh
            val outputState = setting.kind.logicOutputPins.map {
                setting.outputHigh(it, state.outputWord)
            }
            id to WBLogicReading(state.powered, state.inputs, output,
                    terminals.supply, terminals.signal, state.nextDeadline,
                    state.lastTransition, terminals.complementSignal,
                    outputState, terminals.outputSignals)
        }.toMap()
        val timerByIdentity = electrical.timer555Voltages
        // Timers without terminal voltages are omitted. The discharge flag is set only while
        // powered and the output is low.
        frame.timer555 = timer555States.mapNotNull { (id, state) ->
            val terminals = timerByIdentity[id] ?: return@mapNotNull null
            id to WBTimer555Reading(state.powered, state.outputHigh,
                    state.powered && !state.outputHigh, terminals.supply,
                    terminals.trigger, terminals.reset, terminals.control,
                    terminals.threshold, terminals.output, state.lastTransition)
        }.toMap()
        return frame
    }

    /**
     * Commits relay, timer, sensor and logic changes and rebuilds the electrical
     * engine until nothing changes; returns whether anything changed.
     */
    private fun reconcile(workBudget: WBRelayWorkBudget): Boolean {
        // Each round reads the current electrical engine, updates every discrete part and rebuilds
        // the engine if a switch or word changed.
        var changed = false
        // At most 64 rounds; a network that keeps flipping past that fails with the budget code.
        repeat(64) {
            var contactChanged = false
            val currents = inductorCurrents
            // Sorted ids make the update order, and so the result, independent of map ordering.
            settings.keys.sorted().forEach { identity ->
                val configuration = settings.getValue(identity)
                val state = mechanisms[identity]?.copy() ?: return@forEach
                // A change in excitation restarts the delay, so a pending transition in the old
                // direction is dropped.
                val excited = configuration.excitation(currents[identity] ?: 0.0, state.excited)
                if (excited != state.excited) {
                    state.excited = excited; state.pendingUntil = null
                }
                val target = excited
                // When the contact already matches the excitation, any pending transition is
                // cancelled.
                if (target == state.contactClosed) {
                    state.pendingUntil = null
                } else {
                    if (state.pendingUntil == null) {
                        // The deadline is set only once, so later rounds do not push it back.
                        // Excited at time 0.5 with operateDelay 0.02 gives pendingUntil 0.52.
                        state.pendingUntil = time + if (target) configuration.operateDelay
                            else configuration.releaseDelay
                    }
                }
                val deadline = state.pendingUntil
                // The 1e-12 tolerance commits deadlines that the integrator reached up to
                // floating-point rounding.
                if (deadline != null && deadline <= time + 1e-12) {
                    state.contactClosed = target; state.pendingUntil = null
                    state.lastTransition = time; contactChanged = true
                }
                mechanisms[identity] = state
            }
            // Control voltages come from the engine built in the previous round, so all parts in
            // one round see the same solution.
            val control = electrical.controlVoltages
            timerSettings.keys.sorted().forEach { identity ->
                val terminals = control[identity] ?: return@forEach
                val controller = controllers[identity]?.deepCopy() ?: return@forEach
                val configuration = timerSettings[identity] ?: return@forEach
                // Timed relay outputs feed the switches map, so their changes count as contact
                // changes.
                val previous = controller.outputActive
                controller.update(configuration.powered(terminals.supply, controller.powered),
                        configuration.input(terminals.input, controller.inputActive), time)
                if (previous != controller.outputActive) contactChanged = true
                controllers[identity] = controller
            }
            sensorSettings.keys.sorted().forEach { identity ->
                val terminals = control[identity] ?: return@forEach
                val configuration = sensorSettings[identity] ?: return@forEach
                val sensor = sensors[identity]?.copy() ?: return@forEach
                val previous = sensor.outputActive
                sensor.update(configuration.powered(terminals.supply, sensor.powered),
                        configuration.value, configuration.lower, configuration.upper,
                        configuration.activeBelow, time)
                sensors[identity] = sensor
                if (previous != sensor.outputActive) contactChanged = true
            }
            val timerTerminals = electrical.timer555Voltages
            var digitalChanged = false
            timer555States.keys.sorted().forEach { identity ->
                val state = timer555States[identity]?.copy() ?: return@forEach
                val terminals = timerTerminals[identity] ?: return@forEach
                // A 555 word change counts as a digital change because it feeds outputWords.
                val previous = state.word
                state.update(terminals, identity, time)

                if (previous != state.word) digitalChanged = true
                timer555States[identity] = state
            }

            // Logic parts that are neither gates nor memory update directly.
            val logicByIdentity = electrical.logicVoltages
            // Parts that are neither gates nor memory elements are updated in every round, in id
            // order.
            val directOrder = logicSettings.keys.sorted().filter {
                logicSettings[it]?.kind?.isLogicGate == false && logicSettings[it]?.kind?.isLogicMemory == false
            }
            directOrder.forEach { identity ->
                val state = logic[identity]?.deepCopy() ?: return@forEach
                val configuration = logicSettings[identity] ?: return@forEach
                val terminals = logicByIdentity[identity] ?: return@forEach
                val previousWord = state.outputWord
                state.update(terminals, configuration, identity, time)
                if (previousWord != state.outputWord) digitalChanged = true
                logic[identity] = state
            }
            // Gates settle before memory elements sample their inputs.
            if (!contactChanged && !digitalChanged) {
                val gateStates = settledGateStates(workBudget)
                // A gate counts as changed only when its output word differs from the committed
                // state.
                digitalChanged = gateStates.any {
                    it.value.outputWord != logic[it.key]?.outputWord
                }
                // The gate map replaces logic whole; it contains every logic part, not only gates.
                logic = gateStates
                // Memory elements sample only after the gate outputs are stable for the current
                // voltages.
                if (!digitalChanged) {
                    logicSettings.keys.sorted().filter { logicSettings[it]?.kind?.isLogicMemory == true }
                        .forEach { identity ->
                            val state = logic[identity]?.deepCopy() ?: return@forEach
                            val configuration = logicSettings[identity] ?: return@forEach
                            val terminals = logicByIdentity[identity] ?: return@forEach
                            val previousWord = state.outputWord
                            state.update(terminals, configuration, identity, time)

                            if (previousWord != state.outputWord) digitalChanged = true
                            logic[identity] = state
                        }
                }
            }
            // Returns true when an earlier round already rebuilt the engine, even though this
            // round was quiet.
            if (!contactChanged && !digitalChanged) return changed
            // Each kind of change is charged to the work budget before the rebuild.
            if (contactChanged) workBudget.contactChange(time)
            if (digitalChanged) workBudget.digitalChange()
            checkCancellation()
            // The old engine is passed as the previous state so that the continuous state carries
            // into the rebuild.
            electrical = WBContinuousEngine(document, electrical, switches, outputWords)
            changed = true
        }
        fail(NumericalCode.budget)
    }

    /** Settles gate outputs by re-solving the logic voltages until no gate output changes. */
    private fun settledGateStates(workBudget: WBRelayWorkBudget): MutableMap<String, WBLogicControl> {
        // Frozen states that every evaluation starts from, so a gate's update is never applied
        // twice across iterations.
        val original = logic.mapValues { it.value.deepCopy() }
        val gates = logicSettings.keys.sorted().filter { logicSettings[it]?.kind?.isLogicGate == true }
        // Each evaluation starts again from the original states.
        fun evaluate(voltages: Map<String, WBLogicVoltages>): MutableMap<String, WBLogicControl> {
            // Non-gate entries are copied unchanged, so the result is a complete logic map.
            val result = original.mapValues { it.value.deepCopy() }.toMutableMap()
            gates.forEach { identity ->
                val control = original[identity]?.deepCopy() ?: return@forEach
                val configuration = logicSettings[identity] ?: return@forEach
                val terminals = voltages[identity] ?: return@forEach
                control.update(terminals, configuration, identity, time)
                result[identity] = control
            }
            return result
        }
        var states = evaluate(electrical.logicVoltages)
        // When no gate output changes under the current voltages, the network is already settled
        // and no re-solve is needed.
        if (states.all { it.value.outputWord == original[it.key]?.outputWord }) {
            return states
        }
        repeat(64) {
            checkCancellation()

            // Each re-solve is charged to the integration budget with a weight of 32.
            workBudget.integration.checkpoint(32)
            // Re-solve the network with the candidate gate outputs.
            val next = evaluate(WBContinuousEngine(document, electrical, switches,
                    states.mapValues { it.value.outputWord } +
                        timer555States.mapValues { it.value.word }).logicVoltages)
            // A fixed point is reached when re-solving with the candidate words reproduces the
            // same gate outputs.
            if (next.all { it.value.outputWord == states[it.key]?.outputWord }) {
                return next
            }
            states = next
        }
        // Gates that are still oscillating after 64 re-solves fail with the budget code.
        fail(NumericalCode.budget)
    }

    /**
     * Advances by up to one second of [duration] in event-bounded cycles,
     * collecting Scope samples at events. Each cycle runs on a copy and is only
     * adopted once it has completed; the frame's progress reports whether the
     * target was reached.
     */
    private fun advanceInPlace(duration: Double, captureScopeSamples: Boolean): WBTransientFrame {
        checkNumerical(abs(duration) <= Double.MAX_VALUE)
        // A zero or negative duration returns the current state without moving time.
        if (duration <= 0) return snapshot()
        // Without discrete parts or waveform breakpoints, the electrical engine takes the full
        // duration directly, without the one-second cap.
        if (settings.isEmpty() && timerSettings.isEmpty() && sensorSettings.isEmpty()
                && logicSettings.isEmpty() && timer555States.isEmpty()
                && !electrical.hasWaveformBreakpoints) {
            return electrical.advance(duration, captureScopeSamples)
        }
        val start = time
        // For example, duration 2.5 from time 4 gives target 5; the rest is reported as unreached
        // progress.
        val target = time + minOf(duration, 1.0)
        val workBudget = WBRelayWorkBudget(true)
        val scope = mutableMapOf<String, List<WBSample>>()
        val acquisition = if (captureScopeSamples) WBScopeSampleBatch(time) else null
        var cycles = 0
        // At most 4096 cycles per call, so heavy switching may end before the target.
        while (time < target && cycles < 4096) {
            checkCancellation(); cycles += 1
            // A failed cycle leaves this engine at the end of the last completed cycle.
            val candidate = deepCopy()
            try {
                val (frame, event) = candidate.advanceCycle(target, captureScopeSamples, workBudget)
                adopt(candidate)
                frame.acquisitionSamples?.let { newest -> acquisition?.merge(newest) }
                frame.samples.forEach { (id, samples) ->
                    scope[id] = WBSampleHistory.merging(scope[id].orEmpty(), samples, frame.time)
                }
                // At each event, every scope part gets a sample at the event time. A missing or
                // non-finite reading marks it unavailable under its label, or its id when the
                // label is empty.
                if (event != null) {
                    document.parts.filter { it.kind == WBKind.scope }.forEach { part ->
                        val measurement = event.readings[part.id]
                        val value = measurement?.value
                            ?.takeIf { abs(it) <= Double.MAX_VALUE }
                        if (value != null) {
                            val sample = WBSample(time, value)
                            scope[part.id] = WBSampleHistory.merging(
                                scope[part.id].orEmpty(), listOf(sample), time)
                            acquisition?.append(sample, part.id, true)
                        } else {
                            acquisition?.markUnavailable(part.label.ifEmpty { part.id })
                        }
                    }
                }
                // Stops as soon as the electrical step reports that it was limited by work.
                if (frame.advanceProgress?.workLimited == true) break
            } catch (yielded: NumericalQuantumYield) {
                // A yield is only acceptable once the clock has moved.
                checkNumerical(time > start, NumericalCode.budget)
                break
            }
        }
        return snapshot().also {
            it.samples = scope; it.acquisitionSamples = acquisition
            // Progress is incomplete whenever the loop stopped short of the target.
            it.advanceProgress = WBAdvanceProgress(start, target, time, time < target)
        }
    }

    /** Advance across one bounded sampled segment, applying relay work limits. */
    private fun advanceCycle(
        target: Double,
        captureScopeSamples: Boolean,
        workBudget: WBRelayWorkBudget,
    ): Pair<WBTransientFrame, WBTransientFrame?> {
        workBudget.integration.checkpoint()
        // Changes due at the current time are committed before integrating, so the step starts
        // from the committed switch states.
        reconcile(workBudget)
        // The earliest upcoming source breakpoint, if any, bounds the step.
        val sourceBreakpoint = electrical.prepareWaveformBreakpoints().values.minOfOrNull {
            it.time
        }
        // Earliest pending relay, timer or logic deadline.
        val deadline = (mechanisms.values.mapNotNull { it.pendingUntil }
            + controllers.values.mapNotNull { it.nextDeadline }
            + logic.values.mapNotNull { it.nextDeadline }).minOrNull()
        // For example, at time 0.1 with target 1.1, a relay deadline of 0.12 and a breakpoint of
        // 0.5, the step runs to 0.12.
        val minimum = minOf(target, deadline ?: target, sourceBreakpoint ?: target)
        // The bound must lie strictly ahead; otherwise the cycle could not advance and fails with
        // the budget code.
        checkNumerical(minimum > time, NumericalCode.budget)
        // Step a copy so a failed step leaves the electrical state untouched.
        val candidate = electrical.deepCopy()

        // Whether the integrator has reached a state change that must end the step.
        fun crossing(inputs: WBEventInputs): Boolean {
            // Crossings compare candidate inputs against the committed states without updating
            // them, so the integrator can stop where a discrete state would flip.
            val relayCrossing = settings.any { (identity, configuration) ->
                val excited = mechanisms.getValue(identity).excited
                configuration.excitation(inputs.currents[identity] ?: 0.0, excited) != excited
            }
            val sensorCrossing = sensorSettings.any { (identity, configuration) ->
                val terminals = inputs.controls[identity]
                val state = sensors[identity]
                terminals != null && state != null &&
                    configuration.powered(terminals.supply, state.powered) != state.powered
            }
            val logicCrossing = logicSettings.any { (identity, configuration) ->
                val terminals = inputs.logic[identity]
                val state = logic[identity]
                terminals != null && state != null &&
                    state.crossing(terminals, configuration)
            }
            val timer555Crossing = timer555States.any { (identity, state) ->
                val terminals = inputs.timer555[identity]
                terminals != null && state.crossing(terminals)
            }
            return relayCrossing || sensorCrossing || logicCrossing || timer555Crossing ||
                timerSettings.any { (identity, configuration) ->
                    val terminals = inputs.controls[identity]
                    val state = controllers[identity]
                    if (terminals == null || state == null) return@any false
                    val powered = configuration.powered(terminals.supply, state.powered)
                    val triggered = powered && configuration.input(terminals.input, state.inputActive)
                    powered != state.powered || triggered != state.inputActive
                }
        }

        // The integrator may stop before the bound when the crossing callback returns true.
        val frame = candidate.advance(
            minimum - time, captureScopeSamples, workBudget.integration, ::crossing,
        )
        // A step that made no progress fails instead of looping.
        checkNumerical(candidate.time > time, NumericalCode.budget)
        electrical = candidate
        // Exact equality: the breakpoint counts as reached only when the step ended on it.
        val scheduledBreakpoint = sourceBreakpoint == time
        if (scheduledBreakpoint) {
            // A source breakpoint was reached: rebuild the electrical engine
            // for the next source segment.
            workBudget.sourceChange()
            electrical = WBContinuousEngine(document, electrical, switches, outputWords)
        }
        // Commits whatever the step reached, such as due deadlines or crossed thresholds.
        val changed = reconcile(workBudget)
        // An event frame is produced only on a commit or a source breakpoint; advanceInPlace uses
        // it for scope samples.
        val event = if (changed || scheduledBreakpoint) electrical.snapshot() else null
        return frame to event
    }
}
