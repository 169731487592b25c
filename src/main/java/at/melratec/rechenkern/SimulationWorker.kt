/*
 * Drives the simulation: builds a starting state from a document, advances it in batches of
 * Gauss-Legendre steps, and rebuilds the model when a switch changes position. initialize chains
 * netlist, MNA model, descriptor reduction and derivative into a point at time 0. prepare and
 * switching each take a WBWorkerState and return an updated one together with measured trace
 * groups. Each macro step and each switch event adds two samples and one group, so the sample and
 * group counters advance in the same pattern on both paths.
 */
@file:JvmName("SimulationWorkerKt")

package at.melratec.rechenkern

object SimulationWorker {

    fun initialize(
        document: WorkbenchDocument,
        analysis: WBAnalysisKind,
        budget: NumericalBudget
    ): WBWorkerState {
        val netlist = WorkbenchNetlist.build(document)
        val model = MNABuilder.build(netlist, analysis)
        val reduction = DescriptorReduction.build(model, budget)
        // The derivative at the initial state is needed to form the physical point.
        val derivative = reduction.derivative(reduction.initial, budget)
        return WBWorkerState(reduction, reduction.physical(reduction.initial, derivative, 0.0))
    }

    fun prepare(permit: WBWorkPermit): WBPreparedBatch {
        // Counters and the point are advanced on the deepCopy result, and that updated state is
        // returned in the batch.
        val state = permit.state.deepCopy()
        val groups = mutableListOf<WBTraceGroup>()
        // A batch allows between 1 and 64 macro steps; any other value is checked against the
        // budget code.
        checkNumerical(permit.maximumMacros in 1..64, NumericalCode.budget)

        for (i in 0 until permit.maximumMacros) {
            // A batch can end early once the point reaches the target, so fewer than maximumMacros
            // groups may come back, or none.
            if (state.point.time >= permit.target) break
            // These are lifetime caps on macro steps and step attempts, separate from the
            // operation budget passed to the stepper.
            checkNumerical(
                state.macro < 2_000_000L && state.attempts < 2_500_000L,
                NumericalCode.budget
            )

            val step = GaussLegendreStepper.step(
                reduction = state.reduction,
                start = state.point,
                initialWidth = state.nextWidth,
                localEnd = permit.target,
                budget = permit.budget
            )
            state.attempts += step.attempts
            state.macro += 1
            state.group += 1
            // Samples are pre-incremented: with sample at 4, left gets 5 and right gets 6, leaving
            // sample at 6; both halves are measured against the current reduction.
            val left = WBMeasuredPoint(++state.sample, state.macro, step.leftHalf.time,
                step.width, WBTimeRole.continuous, 0, MeasurementBinding.measure(permit.channels, step.leftHalf, state.reduction))
            val right = WBMeasuredPoint(++state.sample, state.macro, step.rightHalf.time,
                step.width, WBTimeRole.continuous, 0, MeasurementBinding.measure(permit.channels, step.rightHalf, state.reduction))
            // The right half is the start of the next step, and the stepper's suggested width
            // seeds it.
            state.point = step.rightHalf
            state.nextWidth = step.nextWidth
            groups += WBTraceGroup(state.group, listOf(left, right))
        }

        // The sequence number advances by one per batch.
        return WBPreparedBatch(permit.token, permit.identity, permit.sequence + 1, state, groups)
    }

    data class SwitchResult(val state: WBWorkerState, val group: WBTraceGroup)

    fun switching(
        original: WBWorkerState,
        partID: String,
        closed: Boolean,
        channels: List<WBChannel>,
        budget: NumericalBudget
    ): SwitchResult {
        /**
         * Only an existing switch part may be toggled.
         */
        wbCheck(
            original.reduction.model.netlist.parts.any { it.id == partID && it.kind?.isSwitch == true },
            "invalidEndpoint"
        )
        /**
         * The capacitor parameters below are rewritten on the deepCopy results handed to the new
         * netlist, not on the running model's part list.
         */
        val destinationNetlist = original.reduction.model.netlist.copy(
            parts = original.reduction.model.netlist.parts.map { it.deepCopy() }
        )
        /**
         * Each capacitor's current voltage becomes its initialVoltage, so the rebuilt model starts
         * from the voltages it had just before the switch.
         */
        for (capacitor in destinationNetlist.parts.filter { it.kind == WBKind.capacitor }) {
            capacitor.parameters = capacitor.parameters +
                ("initialVoltage" to original.reduction.model.voltage(capacitor, original.point.state))
        }
        /**
         * In a Kotlin map plus, the later pair wins, so this switch's new position replaces any
         * earlier setting while the other switches keep theirs.
         */
        val assignments = original.reduction.model.switches + (partID to closed)
        val model = MNABuilder.build(
            destinationNetlist,
            original.reduction.model.analysis,
            assignments
        )
        val reduction = DescriptorReduction.build(model, budget)
        /**
         * The new point keeps the old time, so the event takes no simulated time.
         */
        val continuous = reduction.physical(
            reduction.initial,
            reduction.derivative(reduction.initial, budget),
            original.point.time
        )
        /**
         * The event takes one group and two samples (sample + 1 before, sample + 2 after); macro
         * stays unchanged and the width is 0.
         */
        val group = original.group + 1
        val next = original.copy(
            reduction = reduction,
            point = continuous,
            sample = original.sample + 2,
            group = group
        )
        /**
         * before is measured on the old point with the old reduction, and after on the new point
         * with the new one, so the trace shows the jump at a single instant.
         */
        val before = WBMeasuredPoint(original.sample + 1, next.macro, continuous.time, 0.0,
            WBTimeRole.eventLeft, group, MeasurementBinding.measure(channels, original.point, original.reduction))
        val after = WBMeasuredPoint(original.sample + 2, next.macro, continuous.time, 0.0,
            WBTimeRole.eventRight, group, MeasurementBinding.measure(channels, continuous, reduction))
        return SwitchResult(next, WBTraceGroup(group, listOf(before, after)))
    }
}

/**
 * Builds a DescriptorReduction whose forcing, offset and initial get fresh arrays from copyOf,
 * while the model and matrix fields go through their own deepCopy or copy.
 */
fun DescriptorReduction.deepCopy() = copy(
    model = model.deepCopy(),
    mass = mass.copy(),
    stiffness = stiffness.copy(),
    forcing = forcing.copyOf(),
    reconstruction = reconstruction.copy(),
    offset = offset.copyOf(),
    initial = initial.copyOf(),
    staticNull = staticNull.copy()
)
