/*
 * Holds an assembled modified nodal analysis system in which e times the state derivative plus a
 * times the state plus a nonlinear term equals the forcing b, with maps from nodes and parts to
 * their unknowns. From a state vector the model derives part voltages, terminal currents and
 * power, rebuilds the time-dependent forcing from AC sources and waveform signals, and checks a
 * candidate solution against both the equation residual and the power balance. nonlinear assembles
 * the residual, Jacobian and directional second-derivative terms of the junctions, transistors and
 * amplifiers, while junctionStepFraction shortens a proposed update. Waveform clocks are carried
 * across rebuilt models by carryWaveformClocks, which also clears the stored left limits.
 */
package at.melratec.rechenkern

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

typealias WBPartID = String
typealias WBNodeID = Int

/**
 * The row count of a sets the length of every vector built here. equationsAccurate treats rows at
 * or above nodeVariableCount as branch rows.
 */
class MNAModel(
    val netlist: WorkbenchNetlist,
    val analysis: WBAnalysisKind,
    var a: WBMatrix,
    var e: WBMatrix,
    var b: DoubleArray,
    val nodeVariables: Map<WBNodeID, Int>,
    val branchVariables: Map<WBPartID, Int>,
    val island: Map<WBNodeID, String>,
    /** Switch state per part id. */
    val switches: Map<WBPartID, Boolean>,
    val idealBranches: List<WBIdealBranch>,
) {
    /**
     * These mutable fields are filled after construction, and deepCopy copies each one so that a
     * copy can be changed without touching the original.
     */
    var initialCapacitors: MutableList<WBCapacitorInitialState> = mutableListOf()
    var structuralCurrentNullity: Int = 0
    var structuralCapacitorRank: Int = 0
    /**
     * Digital state word per logic or 555 part; terminalCurrents uses 0 when a part has no entry.
     */
    var logicWords: Map<WBPartID, Int> = emptyMap()
    var waveformSignals: MutableMap<WBPartID, WBVoltageSignal> = mutableMapOf()
    var waveformClocks: MutableMap<WBPartID, WBVoltageSignalClock> = mutableMapOf()
    /**
     * Breakpoints whose left-side value forcing uses when it is evaluated exactly at the
     * breakpoint time; carryWaveformClocks empties this map.
     */
    var waveformLeftLimits: Map<WBPartID, WBSignalBreakpoint> = emptyMap()
    var initialInductors: MutableList<WBInductorInitialState> = mutableListOf()
    var junctions: MutableList<WBNonlinearJunction> = mutableListOf()
    var amplifiers: MutableList<WBNonlinearAmplifier> = mutableListOf()
    var transistors: MutableList<WBNonlinearTransistor> = mutableListOf()
    /**
     * Rows that equationsAccurate holds to the tight 1e-14 absolute floor even when they lie past
     * the node variables.
     */
    var currentConstraintRows: MutableSet<Int> = mutableSetOf()

    val count: Int get() = a.rows

    val nodeVariableCount: Int get() = nodeVariables.size

    /**
     * Branches flagged as current constraints are excluded, so only the remaining ideal parts are
     * listed.
     */
    val idealPartIDs: Set<WBPartID>
        get() = idealBranches.filter { !it.isCurrentConstraint }.map { it.partID }.toSet()

    val hasNonlinear: Boolean
        get() = junctions.isNotEmpty() || transistors.isNotEmpty() || amplifiers.isNotEmpty()

    /**
     * Matrices, the forcing array and all collections are copied, but netlist and the element
     * objects inside the lists are shared with the original.
     */
    fun deepCopy(): MNAModel =
        MNAModel(
            netlist,
            analysis,
            a.copy(),
            e.copy(),
            b.copyOf(),
            nodeVariables.toMap(),
            branchVariables.toMap(),
            island.toMap(),
            switches.toMap(),
            idealBranches.toList(),
        ).also { copy ->
            copy.initialCapacitors = initialCapacitors.toMutableList()
            copy.logicWords = logicWords.toMap()
            copy.waveformSignals = waveformSignals.toMutableMap()
            copy.waveformClocks = waveformClocks.toMutableMap()
            copy.waveformLeftLimits = waveformLeftLimits.toMap()
            copy.initialInductors = initialInductors.toMutableList()
            copy.junctions = junctions.toMutableList()
            copy.amplifiers = amplifiers.toMutableList()
            copy.transistors = transistors.toMutableList()
            copy.currentConstraintRows = currentConstraintRows.toMutableSet()
            copy.structuralCurrentNullity = structuralCurrentNullity
            copy.structuralCapacitorRank = structuralCapacitorRank
        }

    /** The current-carrying terminal pair for [p], following the part's recorded switch state. */
    fun activeTerminals(p: WBPart): Pair<Int, Int> = p.activeTerminals(switches[p.id])

    /** Returns the v+ - v- coefficient vector for a two-terminal (or active terminal-pair) part. */
    fun coefficient(p: WBPart): DoubleArray {
        val t = activeTerminals(p)
        val pos = p.endpoint(t.first)
        // A single-pin part has no negative end, so its coefficient only picks up its own node
        // voltage.
        val neg = if (p.pinIDs.size > 1) p.endpoint(t.second) else null
        return coefficient(pos, neg)
    }

    /**
     * A node without an entry in nodeVariables contributes nothing, so it counts as 0 V. With
     * positive on variable 2 and negative on variable 5 the vector has +1 at 2 and -1 at 5; if
     * both ends share a node, the += and -= cancel to 0.
     */
    fun coefficient(positive: WBEndpoint, negative: WBEndpoint?): DoubleArray {
        val vector = DoubleArray(count)
        netlist.node[positive]?.let { nodeVariables[it]?.let { index -> vector[index] += 1.0 } }
        negative?.let { netlist.node[it]?.let { node -> nodeVariables[node]?.let { index -> vector[index] -= 1.0 } } }
        return vector
    }

    fun voltage(part: WBPart, z: DoubleArray): Double =
        BoundedLinearAlgebra.dot(coefficient(part), z)

    /**
     * A part's own branch variable, when present, is its current; otherwise the current is
     * computed from its kind. Multiport parts are rejected because one scalar cannot describe
     * them.
     */
    fun current(part: WBPart, z: DoubleArray, derivative: DoubleArray): Double {
        wbCheck(part.kind?.isMultiport != true, "invalidState")
        branchVariables[part.id]?.let { return z[it] }
        return when (part.kind) {
            WBKind.current -> WBSourceConfiguration(part).factor
            WBKind.resistor, WBKind.lamp -> voltage(part, z) / part.resistance
            WBKind.diode, WBKind.zener, WBKind.tvs,
            WBKind.led -> {
                val equation = WBJunctionEquation(part)
                equation.value(voltage(part, z)).current
            }
            // In DC analysis a capacitor carries no current; otherwise the current is capacitance
            // times the time derivative of its voltage, taken from derivative.
            WBKind.capacitor -> if (analysis == WBAnalysisKind.dc) 0.0 else part.number("capacitance") * BoundedLinearAlgebra.dot(coefficient(part), derivative)
            else -> 0.0
        }
    }

    /**
     * The order of the when branches decides which rule a part gets: controlled sources, logic and
     * 555 parts, amplifiers, transistors and multiports are checked before the generic two-pole
     * case. A single-pin part that matches none of them returns all zeros.
     */
    fun terminalCurrents(part: WBPart, z: DoubleArray, derivative: DoubleArray, capacitorCurrent: Double? = null): DoubleArray {
        val currents = DoubleArray(part.pinIDs.size)
        when {
            part.kind?.isControlledSource == true -> return WBSourceStamp.terminalCurrents(part, this, z)
            part.kind == WBKind.timer555 || part.kind?.isLogic == true -> {
                val word = logicWords[part.id] ?: 0
                val branches = if (part.kind == WBKind.timer555) {
                    WBTimer555Configuration(part).branches(word)
                } else {
                    WBLogicConfiguration(part).branches(word)
                }
                for (branch in branches) {
                    val positive = part.endpoint(branch.a)
                    val negative = part.endpoint(branch.b)
                    // Each internal branch is treated as a resistor between pins a and b. For
                    // example 1 V across 1000 ohms adds +0.001 at pin a and -0.001 at pin b, so
                    // the branch currents sum to zero.
                    val branchCurrent = BoundedLinearAlgebra.dot(coefficient(positive, negative), z) / branch.resistance
                    currents[branch.a] += branchCurrent
                    currents[branch.b] -= branchCurrent
                }
            }
            part.kind?.isAmplifier == true -> {
                val amplifier = amplifiers.firstOrNull { it.id == part.id } ?: throw WBError("invalidState")
                return amplifier.terminalCurrents(z)
            }
            part.kind?.isTransistor == true -> {
                val transistor = transistors.firstOrNull { it.id == part.id } ?: throw WBError("invalidState")
                return transistor.values(z).map { it.value }.toDoubleArray()
            }
            part.kind?.isMultiport == true -> {
                // For each ideal branch of this part, the branch variable is added at the pin on
                // the positive endpoint and subtracted at the pin on the negative one.
                idealBranches.filter { it.partID == part.id }.forEach { branch ->
                    for (pin in part.pinIDs.indices) {
                        if (part.endpoint(pin) == branch.positive) currents[pin] += z[branch.variable]
                        if (part.endpoint(pin) == branch.negative) currents[pin] -= z[branch.variable]
                    }
                }
            }
            part.pinIDs.size > 1 -> {
                // A two-pole's current enters its first active terminal and
                // leaves its second active terminal.
                val ends = activeTerminals(part)
                // A caller-supplied capacitor current takes priority over the value that current
                // would compute.
                val current = capacitorCurrent ?: current(part, z, derivative)
                currents[ends.first] += current
                currents[ends.second] -= current
            }
        }
        return currents
    }

    /**
     * The result is keyed by endpoint, so each part's pins are listed with the signed current of
     * that pin.
     */
    fun terminalCurrents(z: DoubleArray, derivative: DoubleArray, capacitorCurrents: Map<WBPartID, Double> = emptyMap()): Map<WBEndpoint, Double> =
        buildMap {
            for (part in netlist.parts) {
                val currents = terminalCurrents(part, z, derivative, capacitorCurrents[part.id])
                for (pin in part.pinIDs.indices) put(part.endpoint(pin), currents[pin])
            }
        }

    /** Parts with a terminal current above [limit] at the supplied operating point. */
    fun overLimitParts(state: DoubleArray, derivative: DoubleArray, limit: Double = 200.0): Set<WBPartID> =
        netlist.parts
            .filter { part -> terminalCurrents(part, state, derivative).any { abs(it) > limit } }
            .map { it.id }
            .toSet()

    /**
     * Works on an already computed endpoint-current map, so the per-part currents are not
     * recomputed; endpoints with no part are dropped.
     */
    companion object {
        /** Parts whose terminal currents exceed [limit]. */
        fun overLimitParts(currents: Map<WBEndpoint, Double>, limit: Double = 200.0): Set<WBPartID> =
            currents.filter { (_, current) -> abs(current) > limit }.keys.mapNotNull { it.part }.toSet()
    }

    /**
     * Absorbed power is the sum over pins of node voltage times terminal current, with nodes
     * lacking a variable taken as 0 V.
     */
    fun power(part: WBPart, z: DoubleArray, derivative: DoubleArray): Double {
        val currents = terminalCurrents(part, z, derivative)
        return part.pinIDs.indices.sumOf { pin ->
            val node = netlist.node[part.endpoint(pin)]
            val voltage = node?.let { nodeVariables[it]?.let { index -> z[index] } } ?: 0.0
            voltage * currents[pin]
        }
    }

    fun forcing(time: Double, derivative: Boolean = false): DoubleArray {
        // In derivative mode the output starts from zeros, because the constant part of b has a
        // zero time derivative.
        val out = if (derivative) DoubleArray(count) else b.copyOf()
        for (part in netlist.parts) {
            if (part.kind != WBKind.acVoltage) continue
            val index = branchVariables[part.id] ?: continue
            val amplitude = part.number("amplitude")
            val frequency = part.number("frequency")
            // Only the fractional part of time times frequency is kept, which keeps the angle
            // small for long times. At 50 Hz and t = 0.105 s, 5.25 reduces to 0.25, giving an
            // angle of pi/2 plus the phase, so the value is offset plus amplitude.
            val fraction = time * frequency % 1.0
            val angle = 2.0 * PI * fraction + part.number("phase") * PI / 180.0
            out[index] = if (derivative) amplitude * 2.0 * PI * frequency * cos(angle) else part.number("offset") + amplitude * sin(angle)
        }
        for ((id, signal) in waveformSignals) {
            val index = branchVariables[id] ?: throw WBError("invalidState")
            val clock = waveformClocks[id] ?: throw WBError("invalidState")
            // The left-side value is used only when time equals the stored breakpoint time
            // exactly; any other time reads the signal through its clock.
            val value = waveformLeftLimits[id]?.takeIf { it.time == time }?.let { signal.value(it, WBSignalSide.left) }
                ?: signal.value(time, clock)
            out[index] = if (derivative) value.derivative else value.voltage
        }
        // Any non-finite forcing entry fails checkNumerical, so it does not reach a solver.
        checkNumerical(out.all { it.isFinite() })
        return out
    }

    /**
     * Without time, the stored b is the source; with time, the source is rebuilt by forcing.
     */
    fun equationsAccurate(z: DoubleArray, derivative: DoubleArray, time: Double? = null): Boolean {
        val source = if (time == null) b else forcing(time)
        val nonlinear = nonlinear(z)
        val g = a.applying(z)
        val c = e.applying(derivative)
        val residual = DoubleArray(count) { row -> c[row] + g[row] + nonlinear.f[row] - source[row] }
        for (row in residual.indices) {
            var scale = abs(source[row]) + abs(nonlinear.f[row])
            for (column in 0 until count) {
                scale += abs(e[row, column] * derivative[column]) + abs(a[row, column] * z[column])
            }
            // The tolerance is 1e-10 times the sum of the term magnitudes in that row, but never
            // below an absolute floor: 1e-11 for branch rows outside currentConstraintRows and
            // 1e-14 otherwise. A row scale of 5 gives a limit of 5e-10.
            val limit = max(if (row >= nodeVariableCount && row !in currentConstraintRows) 1e-11 else 1e-14, scale * 1e-10)
            if (!residual[row].isFinite() || abs(residual[row]) > limit) return false
        }
        return true
    }

    /** Checks amplifier validity, equation accuracy and the terminal power balance. */
    fun validatePhysical(z: DoubleArray, derivative: DoubleArray, time: Double? = null) {
        for (amplifier in amplifiers) amplifier.validate(z)
        checkNumerical(equationsAccurate(z, derivative, time))
        // Reference and measuring parts are left out of the power balance.
        val dissipative = netlist.parts.filterNot {
            it.kind in setOf(WBKind.reference, WBKind.voltmeter, WBKind.scope)
        }
        var totalPower = 0.0
        var scale = 0.0
        for (part in dissipative) {
            val partPower = power(part, z, derivative)
            totalPower += partPower
            scale += abs(partPower)
        }
        // Absorbed powers must cancel to within 1e-9 of their summed magnitudes, with an absolute
        // floor of 1e-14.
        checkNumerical(totalPower.isFinite() && abs(totalPower) <= max(1e-14, scale * 1e-9))
    }

    /** Fraction (at most 1) of the step [delta] that keeps junction voltage changes
     * to about half a volt. */
    fun junctionStepFraction(state: DoubleArray, delta: DoubleArray): Double {
        // Only a forward increase is limited: the step is capped so that the voltage ends no
        // higher than max(v, 0) + 0.5. With v = 0.6 and change 1 the cap is 0.5; with v = -2 and
        // change 4 it is (0 + 0.5 + 2) / 4 = 0.625.
        fun limitForwardJunction(current: Double, voltage: Double, change: Double): Double =
            if (change > 0.0) minOf(current, (maxOf(voltage, 0.0) + 0.5 - voltage) / change) else current
        // For each junction the voltage change is multiplied by junctionSlope, and the largest
        // product is kept. A product of 2 gives 0.5 / 2 = 0.25, while any product up to 0.5 leaves
        // the full step of 1.
        var fraction = junctions.maxOfOrNull { abs(BoundedLinearAlgebra.dot(it.coefficient, delta)) * it.equation.value(BoundedLinearAlgebra.dot(it.coefficient, state)).junctionSlope } ?: 0.0
        fraction = minOf(1.0, 0.5 / maxOf(0.5, fraction))

        // Limit forward excursions of the transistors' junction voltages.
        for (transistor in transistors) {
            val sign = transistor.equation.polarity
            val v1 = sign * BoundedLinearAlgebra.dot(transistor.control, state)
            val v2 = sign * BoundedLinearAlgebra.dot(transistor.output, state)
            val d1 = sign * BoundedLinearAlgebra.dot(transistor.control, delta)
            val d2 = sign * BoundedLinearAlgebra.dot(transistor.output, delta)
            // Bipolar devices limit both the control voltage and the control-minus-output voltage;
            // other transistors limit only the negated output voltage.
            if (transistor.equation.bipolar) {
                fraction = limitForwardJunction(fraction, v1, d1)
                fraction = limitForwardJunction(fraction, v1 - v2, d1 - d2)
            } else {
                fraction = limitForwardJunction(fraction, -v2, -d2)
            }
        }
        return fraction
    }

    /**
     * f holds the nonlinear residual terms, j their Jacobian, and h that Jacobian's derivative
     * along the direction passed to nonlinear.
     */
    data class Nonlinear(val f: DoubleArray, val j: WBMatrix, val h: WBMatrix)

    /**
     * Without direction, every second-order term is zero, so h stays a zero matrix.
     */
    fun nonlinear(state: DoubleArray, direction: DoubleArray? = null): Nonlinear {
        val f = DoubleArray(count)
        val jacobian = WBMatrix(count, count)
        val hessian = WBMatrix(count, count)
        for (junction in junctions) {
            val control = junction.coefficient
            val value = junction.equation.value(BoundedLinearAlgebra.dot(control, state))
            // Each junction adds a rank-one stamp along its coefficient vector: current to f,
            // slope to the Jacobian, and curvature times the directional voltage change to h.
            val slope = direction?.let { value.curvature * BoundedLinearAlgebra.dot(control, it) } ?: 0.0
            for (i in 0 until count) {
                val vi = control[i]
                if (vi == 0.0) continue
                f[i] += vi * value.current
                for (j in 0 until count) {
                    val vj = control[j]
                    if (vj == 0.0) continue
                    jacobian[i, j] += vi * vj * value.slope
                    hessian[i, j] += vi * vj * slope
                }
            }
        }
        for (transistor in transistors) {
            val values = transistor.values(state)
            val controlDirection = direction?.let { BoundedLinearAlgebra.dot(transistor.control, it) } ?: 0.0
            val outputDirection = direction?.let { BoundedLinearAlgebra.dot(transistor.output, it) } ?: 0.0
            // The first value goes into the output rows and the second into the control rows; u
            // and v are partial derivatives with respect to the control and output voltages.
            for ((jet, columns) in listOf(values[0] to transistor.output, values[1] to transistor.control)) {
                for (i in 0 until count) {
                    val qi = columns[i]
                    if (qi == 0.0) continue
                    f[i] += qi * jet.value
                    for (j in 0 until count) {
                        jacobian[i, j] += qi * (jet.u * transistor.control[j] + jet.v * transistor.output[j])
                        hessian[i, j] += qi * (
                            (jet.uu * controlDirection + jet.uv * outputDirection) * transistor.control[j] +
                                (jet.uv * controlDirection + jet.vv * outputDirection) * transistor.output[j]
                            )
                    }
                }
            }
        }
        for (amplifier in amplifiers) {
            val jets = amplifier.values(state, direction)
            // The jets go into the output-variable row, then the difference vector, then the
            // supply vector; zip stops at whichever list is shorter.
            val columns = listOf(DoubleArray(count).also { it[amplifier.outputVariable] = 1.0 }, amplifier.difference, amplifier.supply)
            for ((jet, column) in jets.zip(columns)) {
                for (i in 0 until count) {
                    if (column[i] == 0.0) continue
                    f[i] += column[i] * jet.value
                    for (j in 0 until count) {
                        jacobian[i, j] += column[i] * jet.gradient[j]
                        hessian[i, j] += column[i] * jet.directionalGradient[j]
                    }
                }
            }
        }
        return Nonlinear(f, jacobian, hessian)
    }

    /** Carries waveform clocks over from [previous] for signals whose part kind is
     *  unchanged, reconfiguring them when frequency or phase changed. */
    fun carryWaveformClocks(previous: MNAModel, time: Double) {
        // Clocks from a different document are never carried, so this model keeps its own clocks.
        if (previous.netlist.documentID != netlist.documentID) return
        val carried = waveformClocks.toMutableMap()
        for ((id, signal) in waveformSignals) {
            // A signal is skipped, keeping its new clock, when the previous model lacks it or its
            // clock, or when the part kind changed.
            val oldSignal = previous.waveformSignals[id] ?: continue
            val oldClock = previous.waveformClocks[id] ?: continue
            val oldKind = previous.netlist.parts.firstOrNull { it.id == id }?.kind
            val newKind = netlist.parts.firstOrNull { it.id == id }?.kind
            if (oldKind != newKind) continue
            // A changed frequency or phase reconfigures the old clock at the given time, so the
            // waveform can continue from where it was instead of restarting.
            carried[id] = if (oldSignal.frequency != signal.frequency || oldSignal.phaseDegrees != signal.phaseDegrees) {
                oldClock.reconfigured(oldSignal, signal, time)
            } else {
                oldClock
            }
        }
        waveformClocks = carried
        waveformLeftLimits = emptyMap()
    }

    /**
     * Signals that report no next breakpoint are left out of the map, while a missing clock raises
     * an error.
     */
    fun nextWaveformBreakpoints(time: Double): Map<WBPartID, WBSignalBreakpoint> =
        buildMap {
            for ((id, signal) in waveformSignals) {
                val clock = waveformClocks[id] ?: throw WBError("invalidState")
                signal.nextBreakpoint(time, clock)?.let { put(id, it) }
            }
        }

    /** Largest frequency among the non-constant waveform signals, or 0. */
    val maximumWaveformFrequency: Double
        get() = waveformSignals.values.filterNot { it.isConstant() }.maxOfOrNull { it.frequency } ?: 0.0
}
