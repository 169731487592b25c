/*
 * Advances a modified-nodal-analysis circuit model through time with an implicit one-step rule and
 * step-doubling error control, and builds a consistent starting point for it. The secondary
 * constructor asks consistent for a state and derivative that satisfy the given capacitor and
 * inductor values. advance then calls integrate to compare one full step with two half steps,
 * accepts or rejects the step by energyError, and passes accepted points through checkCurrent to
 * the caller's observer. When a stop predicate fires, eventPoint narrows the crossing by halving.
 * The mutable point, the suggested step and the private model copy carry over between calls, so
 * each advance continues from where the previous one stopped.
 */
package at.melratec.rechenkern

import java.util.ArrayList
import java.util.LinkedHashSet
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.ulp

/**
 * Holds the current point, the next step to try (suggested) and its cap (maximumStep); advance
 * changes point and suggested, so one instance follows one trajectory.
 */
class WBLinearDynamics private constructor(
    var model: MNAModel,
    var point: WBPhysicalPoint,
    var suggested: Double,
    val maximumStep: Double,
    private val algebraicProjection: WBAlgebraicStateProjection?
) {
    /**
     * Result of advance: the capped window end was reached, stopWhen fired, or the 512 passes ran
     * out before the end.
     */
    enum class AdvanceStop { targetReached, event, workLimited }

    /**
     * The starting point is computed from the caller's model before it is deep-copied. The
     * suggested step starts at its cap from step. A projection is built only for linear models
     * that have waveform signals.
     */
    constructor(model: MNAModel, time: Double, capacitors: Map<String, Double>, inductors: Map<String, Double>, windings: Map<WBWindingKey, Double> = emptyMap()) : this(model.deepCopy(), consistent(model, time, capacitors, inductors, windings), step(model), step(model), if (!model.hasNonlinear && !model.waveformSignals.isEmpty()) WBAlgebraicStateProjection(model) else null)

    /**
     * The copy gets its own model and point but shares the same algebraic projection instance.
     */
    fun deepCopy(): WBLinearDynamics {
        return WBLinearDynamics(model.deepCopy(), point.deepCopy(), suggested, maximumStep, algebraicProjection)
    }

    var waveformLeftLimits: Map<String, WBSignalBreakpoint>
        get() = model.waveformLeftLimits
        set(edges) {
            // Stores a new map, so later changes to the caller's map do not reach the model.
            model.waveformLeftLimits = edges.toMap()
        }

    fun advance(
        duration: Double,
        workBudget: NumericalBudget? = null,
        stopWhen: (WBPhysicalPoint) -> Boolean = { false },
        observe: (WBPhysicalPoint) -> Unit = {}
    ): AdvanceStop {
        // Rejects negative, infinite and NaN durations; NaN fails because both comparisons are
        // false.
        checkNumerical(abs(duration) <= Double.MAX_VALUE && duration >= 0)
        // One call covers at most one second of model time, and targetReached refers to this
        // capped end, so a longer duration needs further calls.
        val target = point.time + minOf(duration, 1.0)
        var work = 0
        // Every pass, accepted or rejected, counts as one unit of work, so a call makes at most
        // 512 attempts.
        while (point.time < target && work < 512) {
            checkCancellation()
            work += 1
            // Without waveform signals, a remainder within max(1e-12, 32 ulps) is closed by
            // setting the time alone instead of taking a step that tiny.
            if (model.waveformSignals.isEmpty() && target - point.time <= maxOf(1.0e-12, 32.0 * maxOf(target.ulp, point.time.ulp))) {
                point = point.copy(time = target)
                break
            }
            val piecewise = !model.waveformSignals.isEmpty()
            // The step is the suggestion, capped by maximumStep and by what is left of the window.
            // tn is set exactly to target when h equals the remainder, so rounding in point.time +
            // h cannot overshoot or fall short.
            var h = minOf(suggested, maximumStep, target - point.time)
            val tn = if (h == target - point.time) target else point.time + h
            // h must be finite and usable. With waveforms it must move the time forward and keep
            // 2/h finite; otherwise it must exceed max(1e-12, one ulp of the current time).
            if (!(abs(h) <= Double.MAX_VALUE && (if (piecewise) h > 0 && tn > point.time && abs(2 / h) <= Double.MAX_VALUE else h > maxOf(1.0e-12, point.time.ulp)))) {
                if (piecewise) throw WBSignalError()
                fail(NumericalCode.budget)
            }
            // Three integrations per attempt are charged to the budget before they run.
            workBudget?.checkpoint(3)
            val middle = point.time + (tn - point.time) / 2.0
            // When h is so small relative to the time that the midpoint rounds onto an end point,
            // two half steps cannot be formed.
            val degenerateSplit = piecewise && (middle <= point.time || middle >= tn)
            // One full step against two half steps; a degenerate split compares weights 1 and 2 instead.
            val result: Triple<WBPhysicalPoint, WBPhysicalPoint, WBPhysicalPoint?>?
            result = try {
                // Weight 1 makes integrate use backward Euler and the default weight 2 the
                // trapezoidal rule, so the degenerate case compares a first-order and a
                // second-order step over the same interval.
                if (degenerateSplit) {
                    Triple(integrate(point, h, tn, 1.0), integrate(point, h, tn), null)
                } else if (piecewise) {
                    // The piecewise path passes explicit end times, so the second half lands
                    // exactly on tn.
                    val one = integrate(point, h, tn)
                    val half = integrate(point, middle - point.time, middle)
                    val two = integrate(half, tn - middle, tn)
                    Triple(one, two, half)
                } else {
                    // Without waveforms, integrate takes its end time from start.time + width, and
                    // the second half step continues from the first half-step point.
                    val large = integrate(point, h)
                    val small = integrate(point, h / 2.0)
                    Triple(large, integrate(small, h / 2.0), small)
                }
            } catch (failure: NumericalError) {
                // Only Newton nonconvergence is retried; any other numerical failure leaves
                // advance.
                if (failure.code != NumericalCode.nonconvergence) throw failure
                // The next pass retries with a quarter of the step, provided it still moves the
                // time forward; for example h = 1e-4 becomes 2.5e-5. Rejected attempts still count
                // against the 512 passes.
                h /= 4.0
                checkNumerical(if (piecewise) h > 0 && point.time + h > point.time else h > maxOf(1.0e-12, point.time.ulp), NumericalCode.nonconvergence)
                suggested = h
                null
            }
            if (result == null) continue
            val (one, two, half) = result
            // energyError already divides by 3, the step-doubling factor for a second-order rule;
            // the degenerate comparison multiplies by 3 again to undo that.
            val density = energyError(one.state, two.state)
            val controlledError = density * (if (degenerateSplit) 3.0 else 1.0)
            // The next step is h times 0.9·(1/error)^(1/3), clamped to [0.25, 2] and capped by
            // maximumStep, with an error floor of 1e-12 against division by zero. For example,
            // error 0.125 gives factor 1.8, and error 8 gives 0.45 and the step is rejected.
            suggested = minOf(maximumStep, maxOf(0.25, minOf(2.0, (1.0 / maxOf(controlledError, 1.0e-12)).pow(1.0 / 3.0) * 0.9)) * h)
            // An error above 1 rejects the step and retries with the smaller suggestion; a
            // degenerate step cannot be split further, so its rejection raises WBSignalError.
            if (controlledError > 1.0) {
                if (degenerateSplit) throw WBSignalError()
                continue
            }
            // The accepted point is the two-half-step result, tagged with its error estimate.
            var stored = two.copy(errorEstimate = controlledError)
            // Without waveforms, integrate's time is point.time + h, which may differ from target
            // by rounding; the final step snaps it to target so the loop ends.
            if (!piecewise && h == target - point.time) {
                stored = stored.copy(time = target)
            }
            // The half point is tested and reported first, so observers see points in time order,
            // and a crossing inside the first half is searched between point and half.
            if (half != null) {
                if (stopWhen(half)) {
                    point = eventPoint(point, half, workBudget, stopWhen)
                    checkCurrent(point)
                    observe(point)
                    return AdvanceStop.event
                }
                checkCurrent(half)
                observe(half)
            }
            // If only the full step crosses, the search starts from the half point, or from point
            // when the degenerate case produced no half point.
            if (stopWhen(stored)) {
                val startEvent = half ?: point
                point = eventPoint(startEvent, stored, workBudget, stopWhen)
                checkCurrent(point)
                observe(point)
                return AdvanceStop.event
            }
            checkCurrent(stored)
            point = stored
            observe(point)
        }
        // Running out of passes is an error only without waveforms and only after the step has
        // shrunk to 1e-12 or below; otherwise workLimited lets the caller resume.
        if (model.waveformSignals.isEmpty() && duration > 0 && work == 512 && point.time < target && suggested <= 1.0e-12) fail(NumericalCode.budget)
        return if (point.time < target) AdvanceStop.workLimited else AdvanceStop.targetReached
    }

    // Narrows the interval in which stopWhen first becomes true by repeated halving.
    private fun eventPoint(from: WBPhysicalPoint, crossed: WBPhysicalPoint, workBudget: NumericalBudget?, stopWhen: (WBPhysicalPoint) -> Boolean): WBPhysicalPoint {
        // lower is the latest time known not to satisfy stopWhen, and result is the earliest known
        // point that does; the loop stops once they are within 1e-8.
        var lower = from.time
        var result = crossed
        while (result.time - lower > 1.0e-8) {
            checkCancellation()
            workBudget?.checkpoint(3)
            // h is the offset from from to the middle of [lower, result.time], and every probe
            // integrates afresh from from. For example, with from at 0 and crossed at 0.001, the
            // probes are at 0.00025 and 0.0005; if neither fires, lower becomes 0.0005.
            val h = (result.time - lower) / 2.0 + lower - from.time
            val reference = integrate(from, h)
            val halfWidth = h / 2.0
            val one = integrate(from, halfWidth)
            val two = integrate(one, halfWidth)
            val error = energyError(reference.state, two.state)
            // Unlike advance, this search does not shrink the step; an estimate above 1 fails
            // through checkNumerical.
            checkNumerical(error <= 1.0)
            val stored = two.copy(errorEstimate = error)
            // The quarter point is checked before the midpoint, so a crossing in the first half
            // shrinks the bracket to [lower, one.time].
            if (stopWhen(one)) {
                result = one
                continue
            }
            checkCurrent(one)
            if (stopWhen(stored)) {
                result = stored
                continue
            }
            checkCurrent(stored)
            lower = stored.time
        }
        return result
    }

    /**
     * Takes one step of length width, or up to endTime when it is given, with x' = weight·Δx/h −
     * (weight−1)·x'₀. Weight 2 is the trapezoidal rule and weight 1 is backward Euler.
     */
    private fun integrate(start: WBPhysicalPoint, width: Double, endTime: Double? = null, weight: Double = 2.0): WBPhysicalPoint {
        val stop = endTime ?: (start.time + width)
        // With an explicit endTime, h is recomputed as stop − start.time, so the step ends exactly
        // at that time.
        val h = if (endTime == null) width else stop - start.time
        val tn = stop

        // Every branch uses the iteration matrix A + (weight/h)·E, the derivative of the residual
        // with respect to the new state under the one-step rule.
        val system = model.a + model.e * (weight / h)
        val rightHand = model.forcing(tn)
        val result: DoubleArray
        val derivative: DoubleArray

        if (model.hasNonlinear) {
            // Newton iterates on the increment from the start state, beginning at zero.
            // junctionStepFraction limits each move, and equationsAccurate decides convergence
            // only when amplifiers are present.
            val increment = WBNewton.solve(
                DoubleArray(start.state.size),
                maximumFraction = { scaled, direction ->
                    model.junctionStepFraction(start.state.plus(scaled), direction)
                },
                converged = { unscaled ->
                    if (model.amplifiers.isEmpty()) {
                        true
                    } else {
                        val currentState = start.state.plus(unscaled)
                        val stepDerivative = unscaled.mapIndexed { index, unknown -> unknown * weight / h - (weight - 1.0) * start.derivative[index] }.toDoubleArray()
                        model.equationsAccurate(currentState, stepDerivative, tn)
                    }
                }
            ) { increment ->
                val candidate = start.state.plus(increment)
                // The residual is A·x + E·x' + f(x) − forcing(tn), with x' taken from the one-step
                // rule; its Jacobian adds the nonlinear rule's j to the iteration matrix.
                val rule = model.nonlinear(candidate)
                val candidateDerivative = increment.mapIndexed { index, unknown -> unknown * weight / h - (weight - 1.0) * start.derivative[index] }.toDoubleArray()
                WBNewton.Evaluation(
                    (model.a.applying(candidate) + model.e.applying(candidateDerivative) + rule.f) - rightHand,
                    system + rule.j
                )
            }
            result = start.state.plus(increment)
            derivative = increment.mapIndexed { index, unknown -> unknown * weight / h - (weight - 1.0) * start.derivative[index] }.toDoubleArray()
        } else if (!model.waveformSignals.isEmpty()) {
            // Solves for the increment. Subtracting the equations at the start point gives (A +
            // w/h·E)·Δx = Δforcing + w·E·x'₀, which holds when the start point satisfies them. The
            // forcing change comes from waveformForcingChange instead of two samples.
            val rhs = waveformForcingChange(start.time, tn) + model.e.applying(start.derivative).times(weight)
            val solution = BoundedLinearAlgebra.luSolve(system, rhs)
            result = start.state.plus(solution)
            derivative = solution.mapIndexed { index, unknown -> unknown * weight / h - (weight - 1.0) * start.derivative[index] }.toDoubleArray()
        } else {
            // Solves for the new state directly by the trapezoidal rule: (A + 2/h·E)·x =
            // forcing(tn) + E·(2x₀/h + x'₀).
            val rhs = rightHand + model.e.applying(DoubleArray(start.state.size) { 2 * start.state[it] / h + start.derivative[it] })
            result = BoundedLinearAlgebra.luSolve(system, rhs)
            derivative = result.mapIndexed { index, value -> 2 * (value - start.state[index]) / h - start.derivative[index] }.toDoubleArray()
        }
        // Only instances built for linear waveform models have a projection; all others keep the
        // solved state.
        val algebraicState = algebraicProjection?.project(result, rightHand) ?: result
        // Rejects NaN and infinite entries in the state or the derivative.
        checkNumerical(algebraicState.all { abs(it) <= Double.MAX_VALUE } && derivative.all { abs(it) <= Double.MAX_VALUE })
        if (!model.waveformSignals.isEmpty()) {
            // Physical validation runs only for waveform models.
            model.validatePhysical(algebraicState, derivative, tn)
        }
        return WBPhysicalPoint(tn, algebraicState, derivative)
    }

    /**
     * Returns, per branch row, how much each AC and waveform source changes between start and end,
     * as needed by the increment form in integrate.
     */
    private fun waveformForcingChange(start: Double, end: Double): DoubleArray {
        val change = end - start
        val result = DoubleArray(model.count)
        // Change of a * sin(2π(f·t + phase)) over a window of the given width.
        fun sineChange(width: Double, amplitude: Double, frequency: Double, phase: Double): Double {
            // Uses sin(θ+2πfw) − sin θ = 2·cos(θ+πfw)·sin(πfw) with θ = 2π·phase, which avoids
            // subtracting two nearly equal sines over short windows.
            val halfAngle = frequency * PI * width
            return 2.0 * amplitude * cos(phase * (2.0 * PI) + halfAngle) * sin(halfAngle)
        }

        for (part in model.netlist.parts.filter { it.kind == WBKind.acVoltage }) {
            val branch = model.branchVariables[part.id] ?: throw WBError("invalidState")
            val frequency = part.number("frequency")
            // start·frequency is reduced modulo 1 to a fraction of a cycle before the phase in
            // degrees/360 is added. For example, f = 50 Hz at 0.013 s gives 0.65 cycles, plus 0.25
            // for 90°.
            val phase = start * frequency % 1.0 + part.number("phase") / 360.0
            result[branch] = sineChange(change, part.number("amplitude"), frequency, phase)
        }

        for ((partId, source) in model.waveformSignals) {
            val branch = model.branchVariables[partId] ?: throw WBError("invalidState")
            val clock = model.waveformClocks[partId] ?: throw WBError("invalidState")
            // Constant sources leave a zero change. A step may not extend past a stored left-limit
            // breakpoint of the source.
            if (!source.isConstant()) {
                val leftLimit = model.waveformLeftLimits[partId]
                wbCheck(leftLimit == null || end <= leftLimit.time, "invalidState")
                result[branch] = if (source.waveform == WBVoltageWaveform.sine) {
                    sineChange(change, source.amplitude, source.frequency, clock.phase(start, source))
                } else {
                    // Non-sine waveforms use the derivative at start times the width, which
                    // matches the true change only while the waveform is linear over the window.
                    source.value(start, clock).derivative * change
                }
            }
        }
        checkNumerical(result.all { abs(it) <= Double.MAX_VALUE })
        return result
    }

    /**
     * Compares coarse and fine results on each capacitor's coefficient·state and each inductor's
     * branch value. Each difference is measured against 1e-5 of the larger magnitude plus a floor
     * (1e-8 or 1e-10), divided by 3, and the largest ratio is returned. For example, 1.0 against
     * 1.00003 gives 3e-5/(3·1.01e-5) ≈ 0.99, just accepted. With neither kind of element it
     * returns 0, so steps grow by 2 up to maximumStep.
     */
    private fun energyError(coarse: DoubleArray, fine: DoubleArray): Double {
        var worst = 0.0
        for (capacitor in model.initialCapacitors) {
            val before = BoundedLinearAlgebra.dot(capacitor.coefficient, coarse)
            val after = BoundedLinearAlgebra.dot(capacitor.coefficient, fine)
            worst = maxOf(worst, abs(before - after) / (3.0 * (maxOf(abs(before), abs(after)) * 1.0e-5 + 1.0e-8)))
        }
        for (inductor in model.initialInductors) {
            val before = coarse[inductor.branch]
            val after = fine[inductor.branch]
            worst = maxOf(worst, abs(before - after) / ((maxOf(abs(before), abs(after)) * 1.0e-5 + 1.0e-10) * 3.0))
        }
        return worst
    }

    private fun checkCurrent(point: WBPhysicalPoint) {
        // Passes 200.0 as the limit; any reported part stops the run with overCurrent, naming
        // those parts.
        val offenders = model.overLimitParts(point.state, point.derivative, 200.0)
        if (!offenders.isEmpty()) {
            throw WBTransientError(WBTransientError.Code.overCurrent, offenders)
        }
    }

    companion object {
        /**
         * The default step is 1 ms, shortened to 1/(128·f) for the highest AC or waveform
         * frequency. For example, 50 Hz gives 1/6400 ≈ 1.56e-4 s, while 5 Hz gives 1.56e-3 s and
         * stays at 1 ms.
         */
        private fun step(model: MNAModel): Double {
            val highest = model.netlist.parts.filter { it.kind == WBKind.acVoltage }.maxOfOrNull { it.number("frequency") } ?: 0.0
            val applied = maxOf(highest, model.maximumWaveformFrequency)
            return if (applied > 0) minOf(0.001, 1.0 / (128 * applied)) else 0.001
        }

        /**
         * Finds a state and derivative at time that satisfy the circuit equations and the initial
         * capacitor and inductor values; capacitor ids missing from the map fall back to the
         * model's stored voltage.
         */
        fun consistent(model: MNAModel, time: Double, capacitors: Map<String, Double>, inductors: Map<String, Double>, windings: Map<WBWindingKey, Double> = emptyMap()): WBPhysicalPoint {
            val variables = model.count
            // An empty model has nothing to solve.
            if (variables == 0) {
                return WBPhysicalPoint(time, DoubleArray(0), DoubleArray(0))
            }
            val scaled = MNABuilder.scaled(model)
            // The SVD of the scaled E splits the unknowns: the first rank columns of V span the
            // directions E acts on, and the remaining columns of U, transposed, give rows that
            // annihilate E, picking out the purely algebraic combinations of the equations.
            val decomposition = BoundedLinearAlgebra.svd(scaled.e)
            val rank = decomposition.rank
            val particular = decomposition.v.block(0..<variables, 0..<rank)
            val homogeneous = decomposition.u.block(0..<variables, rank..<variables).transposed
            val rowCount = model.initialCapacitors.size + model.initialInductors.size
            // There must be at least as many initial-value rows as differential degrees of
            // freedom, and at most 512.
            checkNumerical(rowCount <= 512 && rowCount >= rank, NumericalCode.budget)
            val reduced = WBMatrix(rowCount, rank)
            val constraints = WBMatrix(rowCount, variables)
            val values = DoubleArray(rowCount)
            val nodeIds = model.initialCapacitors.map { it.id }
            val branchIds = model.initialInductors.map { it.id }
            val involved = (nodeIds + branchIds).toSet()
            var row = 0
            for (capacitor in model.initialCapacitors) {
                // Constraint rows are built in scaled unknowns as coefficient times column scale;
                // reduced holds the same row expressed in the particular basis.
                val unscaled = capacitor.coefficient.product(scaled.columns)
                repeat(variables) { column -> constraints.set(row, column, unscaled[column]) }
                repeat(rank) { column -> reduced.set(row, column, BoundedLinearAlgebra.dot(unscaled, particular.column(column))) }
                values[row] = capacitors[capacitor.id] ?: capacitor.voltage
                row++
            }
            for ((inductorIndex, inductor) in model.initialInductors.withIndex()) {
                val globalRow = inductorIndex + model.initialCapacitors.size
                constraints.set(globalRow, inductor.branch, scaled.columns[inductor.branch])
                repeat(rank) { column -> reduced.set(globalRow, column, scaled.columns[inductor.branch] * particular.get(inductor.branch, column)) }
                values[globalRow] = inductor.value(inductors, windings)
            }
            // Copied before row normalization, so it matches the unnormalized constraints rows
            // used when the rows are selected.
            val conditionedValues = values.copyOf(rowCount)
            // Each reduced row is divided by its largest entry. A row that is zero in the
            // particular basis is accepted only if its value is within 1e-10 of zero.
            repeat(rowCount) { lineIndex ->
                val largest = (0..<rank).maxOfOrNull { column -> abs(reduced.get(lineIndex, column)) } ?: 0.0
                if (largest > 0) {
                    repeat(rank) { column -> reduced.set(lineIndex, column, reduced.get(lineIndex, column) / largest) }
                    values[lineIndex] /= largest
                } else if (abs(values[lineIndex]) > 1.0e-10) {
                    throw WBTransientError(WBTransientError.Code.inconsistentInitialState, involved)
                }
            }
            // Solves the reduced system for coordinates in the particular basis, later used as the
            // Newton start. An inconsistent system is reported as an inconsistent initial state
            // naming every involved part.
            val redundancy = try {
                BoundedLinearAlgebra.solve(reduced, values).value
            } catch (failure: NumericalError) {
                if (failure.code == NumericalCode.inconsistent) throw WBTransientError(WBTransientError.Code.inconsistentInitialState, involved) else throw failure
            }
            // Pick `rank` independent constraint rows by Gram-Schmidt with largest remaining norm first.
            val left = ArrayList<Int>()
            val used = LinkedHashSet<Int>()
            // The residuals start as the normalized reduced rows, and each pick removes its
            // direction from the remaining rows.
            val residualRows = Array(rowCount) { row -> DoubleArray(rank) { column -> reduced.get(row, column) } }
            val norms = DoubleArray(rowCount) { BoundedLinearAlgebra.norm(residualRows[it]) }
            repeat(rank) {
                checkCancellation()
                var bestRow = -1
                var bestNorm = 0.0
                for (candidate in 0..<rowCount) {
                    if (candidate in used) continue
                    if (norms[candidate] > bestNorm) {
                        bestRow = candidate
                        bestNorm = norms[candidate]
                    }
                }
                // Fails if fewer than rank rows stay independent above max(rowCount, rank)·64·EPS.
                checkNumerical(bestRow >= 0 && bestNorm > maxOf(rowCount, rank) * 64 * EPS)
                left.add(bestRow)
                used.add(bestRow)
                val chosen = residualRows[bestRow].map { it / bestNorm }.toDoubleArray()
                for (candidate in 0..<rowCount) {
                    if (candidate in used) continue
                    // The projection runs twice to restore orthogonality lost to rounding.
                    repeat(2) {
                        val coefficient = BoundedLinearAlgebra.dot(residualRows[candidate], chosen)
                        repeat(rank) { column -> residualRows[candidate][column] -= chosen[column] * coefficient }
                    }
                    norms[candidate] = BoundedLinearAlgebra.norm(residualRows[candidate])
                }
            }

            val scaledConstraints = WBMatrix(rank, variables)
            val scaledRhs = DoubleArray(rank)
            var selected = 0
            // Each selected constraints row and its value are divided by the row's largest
            // magnitude.
            for (source in left) {
                val scale = (0..<variables).maxOfOrNull { column -> abs(constraints.get(source, column)) } ?: 0.0
                repeat(variables) { column -> scaledConstraints.set(selected, column, constraints.get(source, column) / scale) }
                scaledRhs[selected] = conditionedValues[source] / scale
                selected++
            }

            // Models with amplifiers try the index-one solver first and use its result when it
            // returns one.
            if (model.amplifiers.isNotEmpty()) {
                val exact = indexOneInitialState(model, time, scaled, particular, homogeneous, redundancy, scaledConstraints, scaledRhs)
                if (exact != null) return exact
            }

            // Unknowns are the scaled state followed by the scaled derivative.
            val derivativeScale = 1000.0
            // The rows are the n scaled equations A·x + E·x' = forcing, then the rank chosen
            // initial-value rows on x, then n − rank rows that constrain x' through homogeneous·A.
            // The derivative unknowns are stored divided by 1000.
            val augmentedSize = 2 * variables
            val matrix = WBMatrix(augmentedSize, augmentedSize)
            val augmentedValues = DoubleArray(augmentedSize)
            val scaledCurrent = model.forcing(time).product(scaled.rows)
            // The forcing built with true, projected by homogeneous, is the right side of the
            // derivative rows.
            val scaledVoltage = model.forcing(time, true).product(scaled.rows)
            val nullCurrent = homogeneous.multiplying(scaled.a)
            val nullVoltage = homogeneous.applying(scaledVoltage)
            for (row in 0..<variables) {
                augmentedValues[row] = scaledCurrent[row]
                for (column in 0..<variables) {
                    matrix.set(row, column, scaled.a.get(row, column))
                    matrix.set(row, variables + column, scaled.e.get(row, column) * derivativeScale)
                }
            }
            for (selectedIndex in 0..<rank) {
                augmentedValues[variables + selectedIndex] = scaledRhs[selectedIndex]
                for (column in 0..<variables) matrix.set(variables + selectedIndex, column, scaledConstraints.get(selectedIndex, column))
            }
            for (selectedIndex in 0..<variables - rank) {
                augmentedValues[variables + rank + selectedIndex] = nullVoltage[selectedIndex]
                for (column in 0..<variables) matrix.set(variables + rank + selectedIndex, variables + column, nullCurrent.get(selectedIndex, column) * derivativeScale)
            }
            // Every augmented row is divided by its largest magnitude; zero rows are left as they
            // are.
            for (row in 0..<augmentedSize) {
                val scale = (0..<augmentedSize).maxOfOrNull { column -> abs(matrix.get(row, column)) } ?: 0.0
                if (scale > 0) {
                    repeat(augmentedSize) { column -> matrix.set(row, column, matrix.get(row, column) / scale) }
                    augmentedValues[row] /= scale
                }
            }

            // Gives the residual and Jacobian of the same three row groups for nonlinear models,
            // recovering the physical state and derivative from the unknowns before calling the
            // model.
            fun equations(unknown: DoubleArray): WBNewton.Evaluation {
                val state = DoubleArray(variables) { unknown[it] * scaled.columns[it] }
                val derivative = DoubleArray(variables) { unknown[variables + it] * scaled.columns[it] * derivativeScale }
                val extra = model.nonlinear(state, derivative)
                val jacobian = WBMatrix(augmentedSize, augmentedSize)
                val function = DoubleArray(augmentedSize)
                val jaco = model.a + extra.j
                val hf = extra.h.copy()
                val residual = (model.a.applying(state) + model.e.applying(derivative)) + (extra.f - model.forcing(time))
                for (row in 0..<variables) {
                    function[row] = residual[row] * scaled.rows[row]
                    for (column in 0..<variables) {
                        jacobian.set(row, column, jaco.get(row, column) * scaled.rows[row] * scaled.columns[column])
                        jacobian.set(row, variables + column, scaled.e.get(row, column) * derivativeScale)
                        jaco.set(row, column, jaco.get(row, column) * (scaled.rows[row] * scaled.columns[column]))
                        hf.set(row, column, hf.get(row, column) * (scaled.rows[row] * scaled.columns[column]))
                    }
                }
                for (lineIndex in 0..<rank) {
                    val lineRow = variables + lineIndex
                    function[lineRow] = BoundedLinearAlgebra.dot(DoubleArray(variables) { column -> scaledConstraints.get(lineIndex, column) }, unknown.copyOfRange(0, variables)) - scaledRhs[lineIndex]
                    for (column in 0..<variables) jacobian.set(lineRow, column, scaledConstraints.get(lineIndex, column))
                }
                // The last rows apply homogeneous times the scaled (A + j) to the derivative;
                // their state Jacobian is the model's extra h term projected the same way.
                val voltageJacobian = homogeneous.multiplying(jaco)
                val coordinateJacobian = homogeneous.multiplying(hf)
                val scaledDerivative = DoubleArray(variables) { unknown[variables + it] * derivativeScale }
                val projected = voltageJacobian.applying(scaledDerivative)
                for (row in 0..<variables - rank) {
                    val lineRow = variables + rank + row
                    function[lineRow] = projected[row] - nullVoltage[row]
                    for (column in 0..<variables) {
                        jacobian.set(lineRow, column, coordinateJacobian.get(row, column))
                        jacobian.set(lineRow, variables + column, voltageJacobian.get(row, column) * derivativeScale)
                    }
                }
                return WBNewton.Evaluation(function, jacobian)
            }

            val solution = try {
                if (!model.hasNonlinear) {
                    BoundedLinearAlgebra.solve(matrix, augmentedValues, true)
                } else {
                    // Newton starts from the state given by redundancy in the particular basis,
                    // with a zero derivative.
                    val start = particular.applying(redundancy).append(DoubleArray(variables))
                    val root = WBNewton.solve(
                        start,
                        true,
                        maximumFraction = { state, direction ->
                            model.junctionStepFraction(
                                DoubleArray(variables) { state[it] * scaled.columns[it] },
                                DoubleArray(variables) { direction[it] * scaled.columns[it] }
                            )
                        },
                        converged = { state ->
                            val physicalState = DoubleArray(variables) { state[it] * scaled.columns[it] }
                            val physicalDerivative = DoubleArray(variables) { state[variables + it] * scaled.columns[it] * derivativeScale }
                            model.equationsAccurate(physicalState, physicalDerivative, time)
                        },
                        evaluate = ::equations
                    )
                    // After convergence, the Jacobian at the root is row-normalized with a floor
                    // of 1e-15 and factored with a zero right side, so the uniqueness checks below
                    // test the linearization at the root; the root is then put in as the value.
                    val jacobian = equations(root).jacobian
                    for (row in 0..<augmentedSize) {
                        val scale = maxOf((0..<augmentedSize).maxOfOrNull { column -> abs(jacobian.get(row, column)) } ?: 0.0, 1.0e-15)
                        repeat(augmentedSize) { column -> jacobian.set(row, column, jacobian.get(row, column) / scale) }
                    }
                    val verified = BoundedLinearAlgebra.solve(jacobian, DoubleArray(augmentedSize))
                    verified.value = root
                    verified
                }
            } catch (failure: NumericalError) {
                if (failure.code == NumericalCode.inconsistent) throw WBTransientError(WBTransientError.Code.inconsistentInitialState, involved)
                // Nonlinear models without amplifiers retry through the index-one solver when
                // Newton does not converge or is indeterminate; a null result rethrows the
                // failure.
                if ((failure.code == NumericalCode.nonconvergence || failure.code == NumericalCode.indeterminate) && model.amplifiers.isEmpty() && model.hasNonlinear) {
                    indexOneInitialState(model, time, scaled, particular, homogeneous, redundancy, scaledConstraints, scaledRhs)?.let { return it }
                }
                throw failure
            }
            // Every state unknown must be uniquely determined, otherwise the result is
            // underdetermined.
            repeat(variables) { row ->
                val direction = DoubleArray(augmentedSize)
                direction[row] = 1.0
                checkNumerical(solution.unique(direction), NumericalCode.underdetermined)
            }
            // Each capacitor's coefficient applied to the scaled derivative must also be unique.
            for (capacitor in model.initialCapacitors) {
                val direction = DoubleArray(augmentedSize)
                repeat(variables) { column -> direction[variables + column] = capacitor.coefficient[column] * scaled.columns[column] }
                checkNumerical(solution.unique(direction), NumericalCode.underdetermined)
            }
            val state = DoubleArray(variables) { solution.value[it] * scaled.columns[it] }
            // The column scaling and the factor of 1000 are undone before validation.
            val derivative = DoubleArray(variables) { solution.value[variables + it] * scaled.columns[it] * derivativeScale }
            model.validatePhysical(state, derivative, time)
            return WBPhysicalPoint(time, state, derivative)
        }

        /**
         * Hands the scaled matrices, both bases and the selected constraints to
         * WBIndexOneInitialState; callers fall through when it returns null.
         */
        private fun indexOneInitialState(model: MNAModel, time: Double, scaled: MNABuilder.Scaled, particular: WBMatrix, homogeneous: WBMatrix, redundancy: DoubleArray, constraints: WBMatrix, constraintRhs: DoubleArray): WBPhysicalPoint? = WBIndexOneInitialState.solve(model, time, scaled.columns, scaled.rows, scaled.a, scaled.e, particular, homogeneous, redundancy, constraints, constraintRhs)
    }
}
