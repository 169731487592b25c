/*
 * Builds the modified nodal analysis model for a workbench netlist and rescales its matrices for
 * solving. build first groups nodes that parts connect conductively and picks one ground node per
 * group. It gives each other node a voltage variable and each ideal branch a current variable
 * after those. It then stamps conductances, capacitances, branch equations and nonlinear device
 * records into the model and checks it. scaled takes a finished model and returns equilibrated
 * copies of its matrices together with the row and column factors used.
 */
package at.melratec.rechenkern

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.pow

object MNABuilder {
    /**
     * Holds the scaled copies; entry (i, j) of a and e equals the model entry times rows[i] times
     * columns[j], b is multiplied by rows, and a scaled solution y maps back as columns[j] * y[j].
     */
    data class Scaled(val a: WBMatrix, val e: WBMatrix, val b: DoubleArray, val columns: DoubleArray, val rows: DoubleArray)

    fun build(net: WorkbenchNetlist, analysis: WBAnalysisKind, overrides: Map<String, Boolean> = emptyMap(), logicWords: Map<String, Int> = emptyMap()): MNAModel {
        val uf = WBUnionFind(); val states = mutableMapOf<String, Boolean>()
        /**
         * Looks up every node index before any join, so a node no part touches still gets its own
         * group.
         */
        for (i in net.nodes.indices) uf.root(i.toString())
        for (part in net.parts) {
            val kind = part.kind ?: throw WBError("unknownModel", part.model)
            // An override keyed by part id takes precedence over the part's own switchState; the
            // map is reused later for conductive pairs and branches.
            if (kind.isSwitch || kind in listOf(WBKind.relay, WBKind.timedRelay, WBKind.sensor)) states[part.id] = overrides[part.id] ?: part.switchState
            if (kind in listOf(WBKind.voltmeter, WBKind.scope, WBKind.reference)) continue
            // An open switch device joins nothing, so its terminals can fall into separate groups.
            if (kind == WBKind.switchDevice && states[part.id] != true) continue
            // In DC a capacitor is an open circuit and must not merge its terminals' groups.
            if (kind == WBKind.capacitor && analysis == WBAnalysisKind.dc) continue
            for ((from, to) in part.conductivePairs(states[part.id])) {
                // Endpoints not found in the node map are silently ignored.
                val a = net.node[part.endpoint(from)]; val b = net.node[part.endpoint(to)]
                if (a != null && b != null) uf.join(a.toString(), b.toString())
            }
        }
        /**
         * rootMin maps each group to its lowest node index. For example, groups {0,2} and {1,3,4}
         * give grounds 0 and 1.
         */
        val rootMin = mutableMapOf<String, Int>(); val roots = mutableMapOf<Int, String>()
        for (i in net.nodes.indices) {
            val root = uf.root(i.toString()); roots[i] = root
            rootMin[root] = minOf(rootMin[root] ?: i, i)
        }
        /**
         * A reference part's first endpoint replaces the minimum as its group's ground; if a group
         * has two references, the later one wins.
         */
        net.parts.filter { it.kind == WBKind.reference }.forEach { ref ->
            net.node[ref.endpoint(0)]?.let { node -> roots[node]?.let { rootMin[it] = node } }
        }
        // The lowest node (or a reference node) of each conductive group is its ground; all other nodes get a variable.
        val mapping = mutableMapOf<Int, Int>(); var nodeCount = 0
        /**
         * Ground nodes get no variable. In the example above, nodes 2, 3 and 4 become variables 0,
         * 1 and 2 in node order.
         */
        for (i in net.nodes.indices) {
            if (rootMin[roots.getValue(i)] != i) { mapping[i] = nodeCount; nodeCount += 1 }
        }
        val branches = mutableListOf<WBIdealBranch>(); val partVariable = mutableMapOf<String, Int>()
        for (part in net.parts) {
            val kind = part.kind
            // These kinds carry an explicit branch current variable instead of, or besides, a
            // conductance stamp.
            val isIdeal = kind in listOf(WBKind.signalCurrent, WBKind.voltage, WBKind.signalVoltage, WBKind.acVoltage, WBKind.inductor, WBKind.transformer, WBKind.ammeter, WBKind.relay, WBKind.timedRelay, WBKind.sensor) ||
                kind?.isSwitch == true || kind?.isAmplifier == true || kind?.isControlledSource == true
            if (!isIdeal) continue
            // Amplifiers contribute a single branch between endpoints 0 and 4.
            val pairs = if (kind?.isControlledSource == true) WBSourceTopology.idealPairs(part.kind!!)
                else if (kind?.isAmplifier == true) listOf(0 to 4) else part.conductivePairs(states[part.id])
            for ((from, to) in pairs) {
                // Branch variables follow the node variables, so the first branch is numbered
                // nodeCount.
                val variable = nodeCount + branches.size
                val magnetic = if (part.kind == WBKind.transformer) WBMagneticConfiguration(part) else null
                val relayCoil = part.kind == WBKind.relay
                // Only the relay pair starting at endpoint 0 uses the "resistance" and
                // "inductance" numbers; its other pairs take the contact resistance and no
                // inductance.
                val relayClosed = relayCoil && from == 0
                val resistance = when {
                    part.kind == WBKind.signalVoltage -> WBVoltageSignal(part).internalResistance
                    magnetic != null -> if (from == 0) magnetic.primaryResistance else magnetic.secondaryResistance
                    part.kind?.isAmplifier == true -> part.number("outputResistance")
                    part.kind == WBKind.sensor -> part.number(if (from == 0) "supplyResistance" else "contactResistance")
                    part.kind == WBKind.selector -> part.number("contactResistance")
                    // Timed relay pairs from endpoint 0 use the supply resistance, pairs from
                    // endpoint 2 the input resistance, and all others the contact resistance.
                    part.kind == WBKind.timedRelay -> part.number(when (from) { 0 -> "supplyResistance"; 2 -> "inputResistance"; else -> "contactResistance" })
                    relayCoil -> part.number(if (relayClosed) "resistance" else "contactResistance")
                    else -> 0.0
                }
                val inductance = magnetic?.let { if (from == 0) it.primaryInductance else it.secondaryInductance }
                    ?: if (relayClosed || part.kind == WBKind.inductor) part.number("inductance") else 0.0
                branches.add(WBIdealBranch(part.id, part.endpoint(from), part.endpoint(to), variable, resistance, inductance, part.kind == WBKind.signalCurrent))
                // Multiport parts record only their relay coil branch; a single-port part with
                // several pairs keeps the variable of its last pair.
                if (!(part.kind?.isMultiport == true && !relayClosed)) partVariable[part.id] = variable
            }
        }
        val total = nodeCount + branches.size
        /**
         * The total number of unknowns may be at most 256.
         */
        checkNumerical(total <= 256, NumericalCode.budget)
        val model = MNAModel(net, analysis, WBMatrix(total, total), WBMatrix(total, total), DoubleArray(total), mapping, partVariable, roots, states, branches)
        model.logicWords = logicWords.toMap()
        for (part in net.parts.filter { it.kind == WBKind.signalVoltage || it.kind == WBKind.signalCurrent }) {
            // Current signals store their function, while voltage signals store the signal object
            // itself; each gets its own clock.
            val function = if (part.kind == WBKind.signalCurrent) WBCurrentSignal(part).function else WBVoltageSignal(part)
            model.waveformSignals[part.id] = function
            model.waveformClocks[part.id] = WBVoltageSignalClock(function)
        }
        /**
         * connected tracks zero-resistance branch loops, and capacitorConnected tracks capacitor
         * loops; the two are counted independently.
         */
        val connected = WBUnionFind(); val capacitorConnected = WBUnionFind()
        for (part in net.parts) {
            val coefficients = model.coefficient(part)
            if (part.kind == WBKind.capacitor && analysis == WBAnalysisKind.transient) {
                val a = net.node[part.endpoint(0)]; val b = net.node[part.endpoint(1)]
                // A capacitor adds to the rank only when it links two groups not yet joined. Three
                // capacitors in a triangle therefore give rank 2.
                if (a != null && b != null && capacitorConnected.root(a.toString()) != capacitorConnected.root(b.toString())) {
                    model.structuralCapacitorRank += 1; capacitorConnected.join(a.toString(), b.toString())
                }
            }
            if (part.kind == WBKind.timer555 || part.kind?.isLogic == true) {
                // The stamped branches depend on the part's logic word, which defaults to 0.
                val branches = if (part.kind == WBKind.timer555) WBTimer555Configuration(part).branches(logicWords[part.id] ?: 0)
                    else WBLogicConfiguration(part).branches(logicWords[part.id] ?: 0)
                for (branch in branches) {
                    val c = model.coefficient(part.endpoint(branch.a), part.endpoint(branch.b))
                    val g = 1 / branch.resistance
                    // Adds g times the outer product of the coefficient vector. If the vector
                    // holds +1 and −1 at two variables, both diagonals gain g and both cross
                    // entries lose g.
                    for (i in 0 until total) for (j in 0 until total) model.a[i, j] += c[i] * g * c[j]
                }
            } else if (part.kind?.isAmplifier == true) {
                // Every amplifier has a branch from the branch loop above; a missing one is
                // reported as an invalid state.
                val partBranch = branches.firstOrNull { it.partID == part.id } ?: throw WBError("invalidState")
                model.amplifiers.add(WBNonlinearAmplifier(part.id, part.label, partBranch.variable, model.coefficient(part.endpoint(1), part.endpoint(2)), model.coefficient(part.endpoint(3), part.endpoint(4)), model.coefficient(part.endpoint(0), part.endpoint(4)), model.coefficient(part.endpoint(1), part.endpoint(4)), WBAmplifierEquation(part)))
            } else if (part.kind?.isTransistor == true) {
                model.transistors.add(WBNonlinearTransistor(part.id, model.coefficient(part.endpoint(1), part.endpoint(2)), model.coefficient(part.endpoint(0), part.endpoint(2)), WBTransistorEquation(part)))
            } else if (part.kind?.isJunction == true) {
                model.junctions.add(WBNonlinearJunction(part.id, coefficients, WBJunctionEquation(part)))
            } else if (part.kind == WBKind.resistor || part.kind == WBKind.lamp) {
                // Zero, negative or infinite resistance gives a conductance outside (0, MAX_VALUE]
                // and fails this check.
                val conductance = 1 / part.resistance; checkNumerical(abs(conductance) <= Double.MAX_VALUE && conductance > 0.0)
                // Only nonzero coefficients are visited, which skips ground terminals.
                val live = coefficients.indices.filter { coefficients[it] != 0.0 }
                for (i in live) for (j in live) model.a[i, j] += coefficients[i] * conductance * coefficients[j]
            } else if (part.kind == WBKind.capacitor) {
                // The initial capacitor state is recorded in both analyses, but the capacitance
                // matrix is stamped only in transient analysis.
                val capacitance = part.number("capacitance"); if (analysis == WBAnalysisKind.transient) {
                    val live = coefficients.indices.filter { coefficients[it] != 0.0 }
                    for (i in live) for (j in live) model.e[i, j] += coefficients[i] * capacitance * coefficients[j]
                }
                model.initialCapacitors.add(WBCapacitorInitialState(part.id, coefficients, part.number("initialVoltage"), capacitance))
            }
        }
        for (branch in branches) {
            val part = net.parts.firstOrNull { it.id == branch.partID } ?: throw WBError("invalidState")
            val c = model.coefficient(branch.positive, branch.negative); val k = branch.variable
            if (branch.isCurrentConstraint) {
                // A current branch adds its variable to the node equations, and row k fixes that
                // variable to the source's DC value.
                for (i in c.indices) if (c[i] != 0.0) model.a[i, k] += c[i]
                model.a[k, k] = 1.0
                model.b[k] = WBCurrentSignal(part).function.dcValue; model.currentConstraintRows.add(k); continue
            }
            // Column k injects the branch current into the node equations, and row k forms the
            // voltage across the branch.
            for (i in 0 until total) { model.a[i, k] += c[i]; model.a[k, i] += c[i] }
            model.b[k] = when (part.kind) { WBKind.signalVoltage -> WBVoltageSignal(part).dcValue; WBKind.voltage -> part.number("voltage"); WBKind.acVoltage -> part.number("offset"); else -> 0.0 }
            // Row k now reads v+ − v− − R·i = b[k]; with R = 2 and a 5 V source this is v+ − v− −
            // 2i = 5.
            model.a[k, k] -= branch.resistance
            if (branch.inductance > 0) {
                // In transient analysis, −L on the e diagonal adds −L·di/dt to the branch
                // equation. In DC the branch is left with only its resistance.
                if (analysis == WBAnalysisKind.transient) model.e[k, k] = -branch.inductance
                // For a transformer, the branch whose positive end is endpoint 0 is winding 0;
                // every other branch of it is winding 1.
                val winding = if (part.kind == WBKind.transformer) { if (branch.positive == part.endpoint(0)) 0 else 1 } else null
                val initialKey = winding?.let { if (it == 0) "primaryInitialCurrent" else "secondaryInitialCurrent" } ?: "initialCurrent"
                model.initialInductors.add(WBInductorInitialState(part.id, k, part.number(initialKey), branch.inductance, winding))
            }
            // Ideal branches closing a loop of ideal branches add to the structural nullity.
            if (!WBSourceTopology.isControlledOutput(branch, part) && branch.resistance == 0.0 && !(branch.inductance > 0 && analysis == WBAnalysisKind.transient)) {
                val a = net.node[branch.positive]; val b = net.node[branch.negative]
                if (a != null && b != null) {
                    if (connected.root(a.toString()) == connected.root(b.toString())) model.structuralCurrentNullity += 1
                    else connected.join(a.toString(), b.toString())
                }
            }
        }
        WBSourceTopology.validate(model)
        WBSourceStamp.apply(model); WBMagneticStamp.apply(model)
        /**
         * Runs after the source and magnetic stamps so that their entries are checked for
         * finiteness too.
         */
        checkNumerical(model.a.values.all { it.isFinite() } && model.e.values.all { it.isFinite() })
        return model
    }

    fun scaled(model: MNAModel): Scaled {
        // Node rows start at 1e3 and branch current columns start at 1e-3.
        val n = model.count; val rows = DoubleArray(n) { if (it < model.nodeVariableCount) 1e3 else 1.0 }
        val columns = DoubleArray(n) { if (it < model.nodeVariableCount) 1.0 else 1e-3 }
        // Two passes of row and column equilibration by powers of two.
        for (pass in 0 until 2) {
            for (i in 0 until n) {
                var largest = 0.0
                for (j in 0 until n) largest = maxOf(largest, maxOf(abs(model.a[i, j]), abs(model.e[i, j])) * rows[i] * columns[j])
                // Multiplies by 2^−floor(log2(largest)), clamped to ±400 in the exponent, so the
                // row's largest value falls in [1, 2). For example, a largest value of 12 scales
                // by 2^−3 to 1.5. a and e share one factor.
                if (largest > 0) rows[i] *= 2.0.pow(kotlin.math.max(-400, kotlin.math.min(400, -floor(log2(largest)).toInt())))
            }
            for (j in 0 until n) {
                var largest = 0.0
                for (i in 0 until n) largest = maxOf(largest, maxOf(abs(model.a[i, j]), abs(model.e[i, j])) * rows[i] * columns[j])
                // Columns use the same rule after the rows, and two passes let each adjust to the
                // other.
                if (largest > 0) columns[j] *= 2.0.pow(kotlin.math.max(-400, kotlin.math.min(400, -floor(log2(largest)).toInt())))
            }
        }
        val a = model.a.copy(); val e = model.e.copy(); val b = model.b.copyOf()
        for (i in 0 until n) { b[i] *= rows[i]; for (j in 0 until n) { a[i, j] *= rows[i] * columns[j]; e[i, j] *= rows[i] * columns[j]
            // Fails if scaling overflowed an entry or turned a nonzero entry into zero.
            checkNumerical(a[i, j].isFinite() && e[i, j].isFinite() && (model.a[i, j] == 0.0 || a[i, j] != 0.0) && (model.e[i, j] == 0.0 || e[i, j] != 0.0)) } }
        // Zero or non-finite column factors would make mapping the solution back impossible.
        checkNumerical(b.all { it.isFinite() } && (0 until n).all { columns[it].isFinite() && columns[it] > 0 })
        return Scaled(a, e, b, columns, rows)
    }
}
