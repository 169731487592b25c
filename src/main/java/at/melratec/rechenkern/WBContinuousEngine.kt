/*
 * Runs a transient simulation of a workbench document and turns the solved state into frames of
 * measurements, currents, lamp readings and flow fields. The constructor builds a netlist and
 * transient MNA model, rejects structural shorts, and carries clocks and stored reactive state
 * over from a previous engine only when it ran the same document id. Circuits with nonlinear,
 * source-family, logic or other listed parts are advanced by a WBLinearDynamics integrator; all
 * others use a fixed-step backward Euler loop here. The stored maps for time, capacitor voltages,
 * inductor currents and winding currents are rewritten after each advance and reset by restart.
 * Voltages forced by ideal source paths are checked against the stored capacitor voltages, and the
 * same path search sets up the operating-point solve used for snapshots.
 */
package at.melratec.rechenkern

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * The private constructor only allocates; deepCopy uses it and fills every lateinit field
 * directly, so no model is rebuilt.
 */
class WBContinuousEngine private constructor() {
    lateinit var document: WorkbenchDocument
        private set
    /**
     * Holds the per-signal waveform clocks, which restart replaces and prepareWaveformBreakpoints
     * updates.
     */
    internal lateinit var model: MNAModel
        private set
    /**
     * Per-part lists of booleans from the logic topology, passed unchanged into the logic and 555
     * timer inputs of each event evaluation.
     */
    private lateinit var logicConnections: Map<String, List<Boolean>>
    var time: Double = 0.0
        private set
    /**
     * Keyed by capacitor part id; on the dynamics path each value is the capacitor coefficient
     * dotted with the solved state after an advance.
     */
    lateinit var capacitorVoltages: MutableMap<String, Double>
        private set
    /**
     * Holds only inductors without a winding; wound inductors are kept in windingCurrents under
     * their winding key.
     */
    lateinit var inductorCurrents: MutableMap<String, Double>
        private set
    lateinit var windingCurrents: MutableMap<WBWindingKey, Double>
        private set

    /**
     * Step matrix A + E/dt for the fallback loop's full step of 0.001 s (1/0.001 = 1000), built
     * once and reused whenever a step has exactly that length.
     */
    private lateinit var matrix: WBMatrix
    private lateinit var cuts: Map<String, Set<WBEndpoint>?>
    /**
     * Capacitor id mapped to the voltage that an ideal source path between its terminals imposes;
     * capacitors without such a path have no entry.
     */
    private lateinit var forced: Map<String, Double>
    /**
     * Null selects the fixed-step fallback in advance, snapshot and the event-voltage properties.
     */
    private var linearDynamics: WBLinearDynamics? = null

    constructor(
        document: WorkbenchDocument,
        previous: WBContinuousEngine? = null,
        switches: Map<String, Boolean> = emptyMap(),
        logicWords: Map<String, Int> = emptyMap()
    ) : this() {
        val netlist = WorkbenchNetlist.build(document)
        val model = MNABuilder.build(netlist, WBAnalysisKind.transient, switches, logicWords)
        // A nonzero structural current nullity means ideal branches leave some current
        // undetermined, so the parts in idealPartIDs are reported as a short circuit.
        if (model.structuralCurrentNullity != 0) {
            throw WBTransientError(WBTransientError.Code.shortCircuit, model.idealPartIDs)
        }
        // clocks and stored state carry over only when continuing the same document
        val continuing = previous?.document?.id == document.id
        if (continuing) {
            // Clocks are carried over before the dynamics object is built, so waveforms continue
            // from the previous engine's time rather than restarting at zero.
            model.carryWaveformClocks(previous!!.model, previous.time)
        }
        this.document = document.deepCopy()
        this.model = model
        logicConnections = WBLogicTopology.connections(netlist, switches, logicWords)
        time = if (continuing) previous!!.time else 0.0
        // Each value comes from the previous engine by id and falls back to the model's initial
        // value, so a capacitor added in a new revision of the same document starts at its own
        // initial voltage.
        capacitorVoltages = model.initialCapacitors.associate { state ->
            state.id to ((if (continuing) previous!!.capacitorVoltages[state.id] else null) ?: state.voltage)
        }.toMutableMap()
        inductorCurrents = model.initialInductors.filter { it.winding == null }.associate { state ->
            state.id to ((if (continuing) previous!!.inductorCurrents[state.id] else null) ?: state.current)
        }.toMutableMap()
        // Inductors without a winding key are dropped here by mapNotNull, which keeps the two
        // current maps disjoint.
        windingCurrents = model.initialInductors.mapNotNull { state ->
            state.windingKey?.let { key ->
                key to ((if (continuing) previous!!.windingCurrents[key] else null) ?: state.current)
            }
        }.toMap().toMutableMap()
        matrix = model.a.plus(model.e.times(1000.0))
        cuts = WorkbenchFlow.cutSides(document)
        forced = forcedVoltages(model)
        // Must follow forcedVoltages: a stored voltage that disagrees with a forced one, for
        // example carried over from the previous engine, throws inconsistentInitialState before
        // any stepping.
        checkForcedCapacitors()
        // Any nonlinear model or any part from the source family, the logic family or the listed
        // kinds needs the event-driven integrator; a purely linear RC network stays on the
        // fixed-step loop.
        if (model.hasNonlinear || model.netlist.parts.any { part ->
                val kind = part.kind
                kind?.isSourceFamily == true || kind?.isLogic == true ||
                    kind in listOf(
                        WBKind.timer555,
                        WBKind.acVoltage,
                        WBKind.inductor,
                        WBKind.transformer,
                        WBKind.relay,
                        WBKind.timedRelay,
                        WBKind.sensor
                    )
            }
        ) {
            linearDynamics = WBLinearDynamics(model, time, capacitorVoltages, inductorCurrents, windingCurrents)
        }
    }

    /**
     * Each of these three getters rebuilds the full event inputs from the current dynamics point
     * and keeps one part of them; without dynamics they return empty maps.
     */
    val timer555Voltages: Map<String, WBTimer555Voltages>
        get() = linearDynamics?.let { eventInputs(it.point).timer555 } ?: emptyMap()

    val logicVoltages: Map<String, WBLogicVoltages>
        get() = linearDynamics?.let { eventInputs(it.point).logic } ?: emptyMap()

    val controlVoltages: Map<String, WBControlVoltages>
        get() = linearDynamics?.let { eventInputs(it.point).controls } ?: emptyMap()

    /**
     * Every pin voltage is a dot product of a model coefficient vector for an endpoint pair with
     * the state vector, so all values depend only on the given point.
     */
    private fun eventInputs(point: WBPhysicalPoint): WBEventInputs {
        // pin voltage against pin 1
        fun voltage(part: WBPart, point: WBPhysicalPoint, pin: Int): Double =
            BoundedLinearAlgebra.dot(model.coefficient(part.endpoint(pin), part.endpoint(1)), point.state)

        // pin voltage against the second supply pin
        fun supplyVoltage(part: WBPart, supply: Pair<Int, Int>, point: WBPhysicalPoint, pin: Int): Double =
            BoundedLinearAlgebra.dot(
                model.coefficient(part.endpoint(pin), part.endpoint(supply.second)),
                point.state
            )

        // pin voltage against pin 0
        fun groundVoltage(part: WBPart, point: WBPhysicalPoint, pin: Int): Double =
            BoundedLinearAlgebra.dot(model.coefficient(part.endpoint(pin), part.endpoint(0)), point.state)

        val controls = mutableMapOf<String, WBControlVoltages>()
        val logic = mutableMapOf<String, WBLogicVoltages>()
        val timer555 = mutableMapOf<String, WBTimer555Voltages>()
        // Control voltage is pin 0 against pin 1; only timed relays also read pin 2, while sensors
        // get 0.0 for the second value.
        model.netlist.parts.filter { it.kind == WBKind.timedRelay || it.kind == WBKind.sensor }.forEach { part ->
            controls[part.id] = WBControlVoltages(
                voltage(part, point, 0),
                if (part.kind == WBKind.timedRelay) voltage(part, point, 2) else 0.0
            )
        }
        // Logic pins are all measured against the second supply pin; only the D flip-flop gets a
        // pin 1 reading, every other kind receives null there.
        model.netlist.parts.filter { it.kind?.isLogic == true }.forEach { part ->
            val kind = part.kind!!
            val supply = kind.logicSupplyPins
            logic[part.id] = WBLogicVoltages(
                supplyVoltage(part, supply, point, supply.first),
                kind.logicInputPins.map { supplyVoltage(part, supply, point, it) },
                supplyVoltage(part, supply, point, 0),
                logicConnections[part.id] ?: emptyList(),
                if (kind == WBKind.logicDFlipFlop)
                    supplyVoltage(part, supply, point, 1) else null,
                kind.logicOutputPins.map { supplyVoltage(part, supply, point, it) }
            )
        }
        // Timer inputs are pins 7, 1, 3, 4, 5 and 2 in that order, each measured against pin 0.
        model.netlist.parts.filter { it.kind == WBKind.timer555 }.forEach { part ->
            timer555[part.id] = WBTimer555Voltages(
                groundVoltage(part, point, 7),
                groundVoltage(part, point, 1),
                groundVoltage(part, point, 3),
                groundVoltage(part, point, 4),
                groundVoltage(part, point, 5),
                groundVoltage(part, point, 2),
                logicConnections[part.id] ?: emptyList()
            )
        }
        // Inductor currents are branch variables, so they are read straight from the state at
        // their branch index; wound inductors are left out.
        val branchCurrents = buildMap {
            for (inductor in model.initialInductors) {
                if (inductor.winding == null) put(inductor.id, point.state[inductor.branch])
            }
        }
        return WBEventInputs(branchCurrents, controls, logic, timer555)
    }
    /**
     * Mutable maps, the dynamics and the model are copied so the copy can advance independently;
     * document, logic connections, matrix, cuts and forced voltages are shared by reference.
     */
    fun deepCopy(): WBContinuousEngine =
        WBContinuousEngine().also {
            it.document = document
            it.time = time
            it.capacitorVoltages = capacitorVoltages.toMutableMap()
            it.inductorCurrents = inductorCurrents.toMutableMap()
            it.windingCurrents = windingCurrents.toMutableMap()
            it.linearDynamics = linearDynamics?.deepCopy()
            it.model = model.deepCopy()
            it.logicConnections = logicConnections
            it.matrix = matrix
            it.cuts = cuts
            it.forced = forced
        }

    val hasCapacitor: Boolean
        get() = model.initialCapacitors.isNotEmpty()

    // True when any installed signal is neither constant nor a sine.
    val hasWaveformBreakpoints: Boolean
        get() = model.waveformSignals.values.any {
            !it.isConstant() && it.waveform != WBVoltageWaveform.sine
        }

    // Breakpoint table of the installed signals at the current time; it is also installed as the
    // left limits of the model and of the linear dynamics.
    fun prepareWaveformBreakpoints(): Map<String, WBSignalBreakpoint> {
        // Breakpoints are looked up from the current time and the same table becomes the left
        // limits of both the model and the dynamics, keeping them in step.
        val breakpoints = model.nextWaveformBreakpoints(time)
        model.waveformLeftLimits = breakpoints
        linearDynamics?.waveformLeftLimits = breakpoints
        return breakpoints
    }

    /**
     * Puts time, clocks and all stored currents and voltages back to their initial values, then
     * rebuilds the dynamics at time zero only if this engine already uses them.
     */
    fun restart() {
        time = 0.0
        // fresh per-signal clocks
        model.waveformClocks = model.waveformSignals.mapValues {
            WBVoltageSignalClock(it.value)
        }.toMutableMap()
        model.waveformLeftLimits = emptyMap()
        model.initialCapacitors.forEach { capacitorVoltages[it.id] = it.voltage }
        model.initialInductors.forEach { inductor ->
            inductor.windingKey?.let { windingCurrents[it] = inductor.current }
                ?: run { inductorCurrents[inductor.id] = inductor.current }
        }
        // Checked before the dynamics are rebuilt, so an initial state that contradicts a forced
        // voltage throws and no dynamics are rebuilt.
        checkForcedCapacitors()
        linearDynamics?.let {
            linearDynamics = WBLinearDynamics(
                model,
                0.0,
                capacitorVoltages,
                inductorCurrents,
                windingCurrents
            )
        }
    }

    /**
     * Moves time forward by duration and returns the frame at the reached time; on the dynamics
     * path stopWhen can end the run early and workBudget limits the work done.
     */
    fun advance(
        duration: Double,
        captureScopeSamples: Boolean = false,
        workBudget: NumericalBudget? = null,
        stopWhen: (WBEventInputs) -> Boolean = { false }
    ): WBTransientFrame {
        // A NaN or infinite duration fails here, since abs(NaN) <= MAX_VALUE is false.
        checkNumerical(abs(duration) <= Double.MAX_VALUE)
        // A zero or negative duration leaves time unchanged and just reports the current frame.
        if (duration <= 0.0) return snapshot()
        val scopes = model.netlist.parts.filter { it.kind == WBKind.scope }
        // A scope is sampled only when both endpoints map to nodes in the same island and both are
        // wired; otherwise its voltage has no common reference.
        val scopeCoefficients = scopes.filter { scope ->
            val high = model.netlist.node[scope.endpoint(0)]
            val low = model.netlist.node[scope.endpoint(1)]
            high != null && low != null && model.island[high] == model.island[low] &&
                scope.endpoint(0) in model.netlist.wiredEndpoints &&
                scope.endpoint(1) in model.netlist.wiredEndpoints
        }.map { it.id to model.coefficient(it) }
        val acquisition = if (captureScopeSamples) WBScopeSampleBatch(time) else null
        // Scopes left out above are marked unavailable in the batch under their label, or their id
        // when the label is empty.
        if (captureScopeSamples) {
            val connected = scopeCoefficients.map { it.first }.toSet()
            model.netlist.parts.filter { it.kind == WBKind.scope && it.id !in connected }
                .forEach { acquisition?.markUnavailable(it.label.ifEmpty { it.id }) }
        }
        val startTime = time
        linearDynamics?.let { dynamics ->
            val work = dynamics.deepCopy()
            val samples = mutableMapOf<String, MutableList<WBSample>>()
            val stop = work.advance(
                maxOf(0.0, duration),
                workBudget,
                { point -> stopWhen(eventInputs(point)) },
                { point ->
                    scopeCoefficients.forEach { (id, coefficients) ->
                        val sample = WBSample(point.time, BoundedLinearAlgebra.dot(coefficients, point.state))
                        samples.getOrPut(id) { mutableListOf() }.add(sample)
                        acquisition?.append(sample, id)
                    }
                }
            )
            linearDynamics = work
            time = work.point.time
            // The stored maps are refreshed from the final point so a later restart check or
            // engine continuation sees the advanced values.
            model.initialCapacitors.forEach {
                capacitorVoltages[it.id] = BoundedLinearAlgebra.dot(it.coefficient, work.point.state)
            }
            model.initialInductors.forEach { inductor ->
                inductor.windingKey?.let { windingCurrents[it] = work.point.state[inductor.branch] }
                    ?: run { inductorCurrents[inductor.id] = work.point.state[inductor.branch] }
            }
            val result = dynamicFrame(work.point)
            // The per-scope lists are merged into a fresh history ending at the reached time.
            result.samples = samples.mapValues { WBSampleHistory.merging(emptyList(), it.value, time) }
            result.acquisitionSamples = acquisition
            // Progress records the start, the requested end, the reached time and whether the stop
            // came from the work limit rather than completion or stopWhen.
            result.advanceProgress = WBAdvanceProgress(
                startTime,
                startTime + duration,
                time,
                stop == WBLinearDynamics.AdvanceStop.workLimited
            )
            return result
        }
        // The fallback caps each call at 10 s and steps in 0.001 s pieces; for duration 0.0025
        // there are ceil(2.5) = 3 steps of 0.001, 0.001 and 0.0005.
        val maxDt = 0.001
        val requestedTarget = time + min(10.0, duration)
        // For a very large time, time + duration can round back to time, which is reported as a
        // budget error instead of looping without progress.
        checkNumerical(requestedTarget > time, NumericalCode.budget)
        val steps = ceil(min(10.0, duration) / maxDt).toInt()
        for (step in 0 until steps) {
            checkCancellation()
            if (time == requestedTarget) break
            val dt = min(maxDt, min(10.0, duration) - step * maxDt)
            // The last step lands exactly on requestedTarget, so the repeated startTime + (step +
            // 1) * maxDt sums cannot leave time slightly short of the target.
            val stepTarget = if (step == steps - 1) requestedTarget
            else min(requestedTarget, startTime + (step + 1) * maxDt)
            // Guards against a step whose length or target rounds to no progress.
            checkNumerical(dt > 0 && stepTarget > time, NumericalCode.budget)
            // Backward Euler: each capacitor adds C/dt times its previous voltage along its
            // coefficient vector, pairing with the E/dt term in the step matrix.
            val rhs = model.b.copyOf()
            for (capacitor in model.initialCapacitors) {
                val sourceCharge = capacitor.capacitance / dt * (capacitorVoltages[capacitor.id] ?: 0.0)
                for (index in rhs.indices) {
                    rhs[index] += capacitor.coefficient[index] * sourceCharge
                }
            }
            // The shorter final step, 0.0005 in the example above, needs its own matrix A +
            // E/0.0005.
            val stepMatrix = if (dt == maxDt) matrix
            else model.a.plus(model.e.times(1.0 / dt))
            // With no unknowns the solution is empty and capacitor voltages become dot products
            // with nothing.
            val solution = if (model.count == 0) doubleArrayOf()
            else BoundedLinearAlgebra.luSolve(stepMatrix, rhs)
            checkNumerical(solution.all { abs(it) <= Double.MAX_VALUE })
            for (capacitor in model.initialCapacitors) {
                capacitorVoltages[capacitor.id] = BoundedLinearAlgebra.dot(capacitor.coefficient, solution)
            }
            time = stepTarget
            if (captureScopeSamples) {
                scopeCoefficients.forEach { (id, coefficients) ->
                    acquisition?.append(WBSample(time, BoundedLinearAlgebra.dot(coefficients, solution)), id)
                }
            }
        }
        return snapshot().also { it.acquisitionSamples = acquisition }
    }

    /**
     * Returns the current point and each capacitor's current; without dynamics it solves a static
     * system where capacitor currents are unknowns next to the model variables.
     */
    internal fun numericalState(): Pair<WBPhysicalPoint, Map<String, Double>> {
        linearDynamics?.let { dynamics ->
            return dynamics.point to buildMap {
                model.initialCapacitors.forEach {
                    put(it.id, it.capacitance * BoundedLinearAlgebra.dot(it.coefficient, dynamics.point.derivative))
                }
            }
        }
        // The edge graph grows as capacitors are handled, so a later capacitor may find a path
        // through an earlier capacitor that had none.
        val edges = idealEdges(model)
        val capacitors = mutableListOf<Cap>()
        val inconsistent = mutableSetOf<String>()
        model.initialCapacitors.forEach { capacitor ->
            val part = model.netlist.parts.firstOrNull { it.id == capacitor.id } ?: return@forEach
            val high = model.netlist.node[part.endpoint(0)] ?: return@forEach
            val low = model.netlist.node[part.endpoint(1)] ?: return@forEach
            val storedVoltage = capacitorVoltages[capacitor.id] ?: 0.0
            val pathResult = path(high, low, edges)
            if (pathResult != null) {
                // Relative tolerance with a floor of 1 V: a 5 V drop allows 5e-9, a 0.2 V drop
                // still allows 1e-9.
                if (abs(storedVoltage - pathResult.drop) > max(1.0, abs(pathResult.drop)) * 1e-9) {
                    inconsistent += capacitor.id
                }
                capacitors += Cap(capacitor.id, capacitor.coefficient, capacitor.capacitance, pathResult.capacitors)
            } else {
                capacitors += Cap(capacitor.id, capacitor.coefficient, capacitor.capacitance, null)
                // A capacitor with no ideal path acts as a fixed source at its stored voltage; the
                // signs record its orientation when a later path crosses it.
                edges.getOrPut(high) { mutableListOf() }
                    .add(Edge(low, -storedVoltage, capacitor.id, 1.0))
                edges.getOrPut(low) { mutableListOf() }
                    .add(Edge(high, storedVoltage, capacitor.id, -1.0))
            }
        }
        if (inconsistent.isNotEmpty()) {
            throw WBTransientError(WBTransientError.Code.inconsistentInitialState, inconsistent)
        }

        // Unknowns are the model variables followed by one current per capacitor, in the order of
        // the capacitors list.
        val variableCount = model.count + capacitors.size
        var state = doubleArrayOf()
        var capacitorCurrents = mutableMapOf<String, Double>()
        if (variableCount > 0) {
            val system = WBMatrix(variableCount, variableCount)
            // Capacitor rows start with a zero right-hand side; only capacitors without a loop get
            // their stored voltage there.
            val rhs = model.b.append(DoubleArray(capacitors.size))
            // Only A is copied, without the E term, so the solve is static with capacitor currents
            // as extra unknowns.
            for (row in 0 until model.count) {
                for (column in 0 until model.count) {
                    system[row, column] = model.a[row, column]
                }
            }
            val capacitorIndex = capacitors.withIndex().associate { (index, capacitor) ->
                capacitor.id to model.count + index
            }
            // Each capacitor current enters the node equations through its coefficient vector,
            // like a branch current.
            capacitors.withIndex().forEach { (index, capacitor) ->
                for (node in 0 until model.count) {
                    if (capacitor.coefficient[node] != 0.0) {
                        system[node, model.count + index] =
                            system[node, model.count + index] + capacitor.coefficient[node]
                    }
                }
                // With dv/dt = i/C, this row forces the capacitor's dv/dt to equal the signed sum
                // of the path capacitors' dv/dt, so the loop voltage stays consistent over time.
                capacitor.loop?.let { loop ->
                    val row = model.count + index
                    system[row, row] = system[row, row] + 1.0 / capacitor.capacitance
                    loop.forEach { (id, sign) ->
                        val column = capacitorIndex[id] ?: return@forEach
                        val term = capacitors.firstOrNull { it.id == id } ?: return@forEach
                        system[row, column] = system[row, column] - sign / term.capacitance
                    }
                } ?: run {
                    for (node in 0 until model.count) {
                        if (capacitor.coefficient[node] != 0.0) {
                            system[model.count + index, node] =
                                system[model.count + index, node] + capacitor.coefficient[node]
                        }
                    }
                    rhs[model.count + index] = capacitorVoltages[capacitor.id] ?: 0.0
                }
            }
            val solved = BoundedLinearAlgebra.luSolve(system, rhs)
            checkNumerical(solved.all { abs(it) <= Double.MAX_VALUE })
            // Only the model variables form the state; the derivative is returned as all zeros.
            state = solved.copyOfRange(0, model.count)
            capacitorCurrents = capacitors.withIndex().associate { (index, capacitor) ->
                capacitor.id to solved[model.count + index]
            }.toMutableMap()
        }
        return WBPhysicalPoint(time, state, DoubleArray(model.count)) to capacitorCurrents
    }

    /**
     * With dynamics the frame comes from the integrator's point; otherwise the operating-point
     * solve runs and the frame is checked for KCL.
     */
    fun snapshot(): WBTransientFrame {
        linearDynamics?.let { return dynamicFrame(it.point) }
        val (point, capacitorCurrents) = numericalState()
        return frame(point.state, capacitorCurrents, validatingKCL = true)
    }

    /**
     * A capacitor missing from the stored map counts as 0 V, with the same 1 V-floored relative
     * tolerance of 1e-9 as numericalState.
     */
    private fun checkForcedCapacitors() {
        val conflict = forced.filter { (id, voltage) ->
            abs((capacitorVoltages[id] ?: 0.0) - voltage) > max(1.0, abs(voltage)) * 1e-9
        }.keys
        if (conflict.isNotEmpty()) {
            throw WBTransientError(WBTransientError.Code.inconsistentInitialState, conflict)
        }
    }

    /**
     * Capacitor current is C times the coefficient dotted with the state derivative.
     */
    private fun dynamicFrame(point: WBPhysicalPoint): WBTransientFrame {
        val state = point.state
        val currents = buildMap {
            model.initialCapacitors.forEach {
                put(it.id, it.capacitance * BoundedLinearAlgebra.dot(it.coefficient, point.derivative))
            }
        }
        return frame(state, currents)
    }

    private fun frame(
        state: DoubleArray,
        capacitorCurrents: Map<String, Double>,
        validatingKCL: Boolean = false
    ): WBTransientFrame {
        // Terminal currents use a zero derivative vector; capacitor currents are supplied
        // separately.
        val endpointCurrents = model.terminalCurrents(state, DoubleArray(state.size), capacitorCurrents)
        // Each node's current sum must be within 1e-10 of the sum of current magnitudes there, or
        // 1e-14 at least; currents 2 and -2 allow a sum up to 4e-10.
        if (validatingKCL) {
            val sumByNode = mutableMapOf<Int, Double>()
            val scaleByNode = mutableMapOf<Int, Double>()
            endpointCurrents.forEach { (endpoint, current) ->
                val node = model.netlist.node[endpoint]
                // Each endpoint current must be finite and belong to a node, or the numerical
                // check fails.
                checkNumerical(abs(current) <= Double.MAX_VALUE && node != null)
                sumByNode[node!!] = (sumByNode[node] ?: 0.0) + current
                scaleByNode[node] = (scaleByNode[node] ?: 0.0) + abs(current)
            }
            sumByNode.forEach { (node, sum) ->
                checkNumerical(abs(sum) <= max(1e-14, (scaleByNode[node] ?: 0.0) * 1e-10))
            }
        }
        // A two-terminal part's current is the current at its endpoint 0; multiport parts get no
        // entry.
        val partCurrents = model.netlist.parts
            .filter { it.kind?.isMultiport != true }
            .associate { it.id to (endpointCurrents[it.endpoint(0)] ?: 0.0) }
        // Parts over currentLimit amps abort the frame with an overCurrent error.
        val overCurrents = MNAModel.overLimitParts(endpointCurrents, currentLimit)
        if (overCurrents.isNotEmpty()) {
            throw WBTransientError(WBTransientError.Code.overCurrent, overCurrents)
        }
        val potentials = WorkbenchFlow.potentials(model, state)
        val measurements = model.netlist.parts.filter { it.kind?.isMeter == true }.associate { part ->
            val unit = if (part.kind == WBKind.ammeter) "A" else "V"
            // An unwired meter is unavailable even when both endpoints map to nodes.
            val connected =
                part.endpoint(0) in model.netlist.wiredEndpoints &&
                    part.endpoint(1) in model.netlist.wiredEndpoints
            val high = model.netlist.node[part.endpoint(0)]
            val low = model.netlist.node[part.endpoint(1)]
            val potentialHigh = high?.let { potentials[it] }
            val potentialLow = low?.let { potentials[it] }
            part.id to when {
                !connected -> WBMeasurement.absent(WBMeasurementStatus.bindingUnavailable, unit)
                part.kind == WBKind.ammeter -> {
                    val value = partCurrents[part.id]
                    if (value == null) WBMeasurement.absent(WBMeasurementStatus.bindingUnavailable, unit)
                    else WBMeasurement(value, WBMeasurementStatus.defined, unit)
                }
                // A voltmeter needs both nodes in one island with defined potentials; otherwise
                // the reading has no common reference.
                high == null || low == null || model.island[high] != model.island[low] ||
                    potentialHigh == null || potentialLow == null ->
                    WBMeasurement.absent(WBMeasurementStatus.undefinedReference, unit)
                else -> WBMeasurement(potentialHigh - potentialLow, WBMeasurementStatus.defined, unit)
            }
        }
        return WBTransientFrame(
            document.id,
            document.revision,
            time,
            measurements,
            WorkbenchFlow.field(document, model, potentials, endpointCurrents, cuts, time),
            WorkbenchLamp.readings(model, state, partCurrents)
        )
    }

    /**
     * Capacitor data for the operating-point solve; loop is null when no ideal path joins the
     * terminals.
     */
    private data class Cap(
        val id: String,
        val coefficient: DoubleArray,
        val capacitance: Double,
        val loop: Map<String, Double>? // capacitor id -> sign along the ideal path; null when no such path exists
    )

    /**
     * change is subtracted from the drop when a path is walked back along this edge; sign is the
     * capacitor's orientation and 0.0 for source edges.
     */
    private data class Edge(
        val next: Int,
        val change: Double,
        val capacitor: String?,
        val sign: Double
    )

    private data class Path(
        val drop: Double,
        val capacitors: Map<String, Double>
    )

    companion object {
        /**
         * Current limit, in amps, above which frame reports overCurrent.
         */
        const val currentLimit = 200.0
        const val step = 0.001

        /**
         * Only zero-resistance, zero-inductance voltage constraints become edges, excluding AC and
         * signal sources and controlled outputs; each adds a forward and a reverse edge with
         * opposite changes taken from b.
         */
        private fun idealEdges(model: MNAModel): MutableMap<Int, MutableList<Edge>> {
            val result = mutableMapOf<Int, MutableList<Edge>>()
            model.idealBranches
                .filter { !it.isCurrentConstraint }
                .filter { branch ->
                    val part = model.netlist.parts.firstOrNull { it.id == branch.partID } ?: return@filter false
                    part.kind != WBKind.acVoltage && part.kind != WBKind.signalVoltage &&
                        !WBSourceTopology.isControlledOutput(branch, part) &&
                        branch.resistance == 0.0 && branch.inductance == 0.0
                }
                .forEach { branch ->
                    val positive = model.netlist.node[branch.positive] ?: return@forEach
                    val negative = model.netlist.node[branch.negative] ?: return@forEach
                    val value = model.b[branch.variable]
                    result.getOrPut(positive) { mutableListOf() }
                        .add(Edge(negative, -value, null, 0.0))
                    result.getOrPut(negative) { mutableListOf() }
                        .add(Edge(positive, value, null, 0.0))
                }
            return result
        }

        /**
         * Breadth-first search from a, then a walk back from b; for a 5 V branch from a to b the
         * forward edge has change -5, giving drop 5, the voltage of a over b.
         */
        private fun path(a: Int, b: Int, edges: Map<Int, List<Edge>>): Path? {
            if (a == b) return Path(0.0, emptyMap())
            val previous = mutableMapOf<Int, Pair<Int, Edge>>()
            val visited = mutableSetOf(a)
            val queue = mutableListOf(a)
            var index = 0
            while (index < queue.size) {
                val node = queue[index++]
                for (edge in edges[node] ?: emptyList()) {
                    if (visited.add(edge.next)) {
                        previous[edge.next] = node to edge
                        queue += edge.next
                    }
                }
            }
            // Terminals in separate ideal components have no forced relation.
            if (b !in visited) return null
            var drop = 0.0
            val capacitors = mutableMapOf<String, Double>()
            var node = b
            while (node != a) {
                // Only a reaches the loop end without a parent; the break just ends the walk
                // defensively.
                val (parent, edge) = previous[node] ?: break
                drop -= edge.change
                edge.capacitor?.let { id -> capacitors[id] = (capacitors[id] ?: 0.0) + edge.sign }
                node = parent
            }
            return Path(drop, capacitors)
        }

        /**
         * Uses source edges only, so a capacitor's forced voltage comes from ideal sources alone,
         * never through other capacitors.
         */
        private fun forcedVoltages(model: MNAModel): Map<String, Double> {
            val edges = idealEdges(model)
            val result = mutableMapOf<String, Double>()
            model.initialCapacitors.forEach { capacitor ->
                val part = model.netlist.parts.firstOrNull { it.id == capacitor.id } ?: return@forEach
                val high = model.netlist.node[part.endpoint(0)] ?: return@forEach
                val low = model.netlist.node[part.endpoint(1)] ?: return@forEach
                path(high, low, edges)?.let { result[capacitor.id] = it.drop }
            }
            return result
        }
    }
}
