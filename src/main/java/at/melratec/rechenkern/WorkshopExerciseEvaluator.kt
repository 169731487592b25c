/*
 * Evaluates each rule of a workshop exercise against a workbench document and collects one
 * pass/fail check per rule. Exercise keys are resolved to document parts through the bindings
 * stored in the document; those bindings apply only when their exercise id matches this exercise.
 * Rules that need electrical values go through solve, which runs the DC solver on the document or
 * on deep-copied variants with switch parameters set from truth-table rows. Any exception thrown
 * while checking a rule becomes a failed check for that rule alone. The shared budget is
 * checkpointed between steps.
 */
package at.melratec.rechenkern

import kotlin.math.abs

/** Evaluates the rules of an exercise against a workbench document. */
object WorkshopExerciseEvaluator {
    fun evaluate(
        exercise: WorkshopExercise,
        document: WorkbenchDocument,
        budget: NumericalBudget = NumericalBudget(),
    ): WorkshopExerciseResult {
        budget.checkpoint()
        exercise.validate()
        // If there is no assignment, or it belongs to another exercise, the bindings are empty, so
        // every part lookup later fails with a missing-assignment error.
        val bindings = WorkshopExercise.assignment(document)?.takeIf { it.first == exercise.id }?.second ?: emptyMap()
        // Each rule is checked on its own. The document is validated inside the try, so an invalid
        // document yields a failed check per rule instead of aborting the whole evaluation.
        val checks = exercise.rules.map { rule ->
            budget.checkpoint()
            try {
                document.validate()
                checkRule(rule, document, exercise, bindings, budget)
            } catch (error: Exception) {
                budget.checkpoint()
                // Only an ExerciseError can carry missing = true. Any other exception, such as
                // WBError or a failed require, is reported as an ordinary failure.
                ruleCheck(rule, false, error.message ?: "Prüfung nicht möglich.", missing = error is ExerciseError && error.missing)
            }
        }
        return WorkshopExerciseResult(exercise.id, document.id, document.revision, checks)
    }

    private fun checkRule(
        rule: WorkshopExercise.Rule,
        document: WorkbenchDocument,
        exercise: WorkshopExercise,
        bindings: Map<String, String>,
        budget: NumericalBudget,
    ): WorkshopExerciseResult.Check {
        fun part(key: String?): WBPart = partFor(bindings, document, exercise, key)
        fun noReading(): Nothing = throw ExerciseError("An diesen Anschlüssen gibt es noch keinen eindeutigen Messwert.", missing = true)

        return when (rule.kind) {
            "parts" -> {
                // This first forces every starter key to be bound, which throws when one is not.
                // It then counts parts by model across the whole document, not just the bound
                // parts. Example: with required {"R": 2} and only one part of model R, 1 < 2 holds
                // and the check reports missing parts.
                exercise.starter.parts.forEach { component -> part(component.key) }
                val counts = rule.required.orEmpty()
                val missing = counts.any { (key, needed) -> document.parts.count { it.model == key } < needed }
                ruleCheck(rule, !missing, if (missing) "Benötigte Bauteile fehlen." else "Die benötigten Bauteile sind vorhanden.", missing = missing)
            }
            "meterReading" -> {
                val readings = solve(budget, document).readings
                val target = part(rule.role)
                // A reading counts only when its status is defined and it carries a value;
                // otherwise the rule fails as missing.
                val reading = readings[target.id]
                    ?.takeIf { it.status == WBMeasurementStatus.defined && it.value != null }
                    ?: noReading()
                // With absolutePolarity, only the magnitude is compared, so a reading of -2.5
                // matches an expected value of 2.5.
                val valueUnderTest = reading.value!!.let { if (rule.absolutePolarity == true) abs(it) else it }
                val expected = rule.expected!!
                val deviation = abs(valueUnderTest - expected)
                val tolerance = rule.tolerance!!
                // The bound is inclusive. Example: expected 5 and tolerance 0.1; a reading of 4.95
                // gives a deviation of 0.05 and passes.
                val passed = deviation <= tolerance
                ruleCheck(
                    rule,
                    passed,
                    "Gemessen: ${reading.displayText}; Soll: ${WBSwiftText.description(expected)} ${reading.unit}, Toleranz ±${WBSwiftText.description(tolerance)} ${reading.unit}.",
                )
            }
            "parameterValue" -> {
                val target = part(rule.role)
                val expected = rule.expected!!
                val actual = target.number(rule.parameter!!)
                // The effective tolerance is the larger of the absolute and the relative one.
                // Example: expected 200, tolerance 1, relativeTolerance 0.05 gives max(1, 10) =
                // 10.
                val tolerance = kotlin.math.max(rule.tolerance!!, abs(expected) * (rule.relativeTolerance ?: 0.0))
                // The unit gets a leading space, or becomes empty text when it is null or empty,
                // so the message reads "200 Ω" or "200".
                val unit = rule.unit?.takeIf(String::isNotEmpty)?.let { " $it" } ?: ""
                val passed = abs(actual - expected) <= tolerance
                ruleCheck(
                    rule,
                    passed,
                    "${rule.role ?: target.label}: eingestellt ${formatNumber(actual)}$unit; gefordert ${formatNumber(expected)}$unit, Toleranz ±${formatNumber(tolerance)}$unit.",
                )
            }
            "meterInSeries" -> {
                val meter = part(rule.role)
                val target = part(rule.target)
                // A meter that is not an ammeter, or a target without exactly two pins, is
                // reported as having no clear reading.
                if (meter.kind != WBKind.ammeter || target.pinIDs.size != 2) noReading()
                val series = inSeries(meter, target, document, budget)
                ruleCheck(
                    rule,
                    series,
                    if (series) "Das Amperemeter liegt im unverzweigten Strompfad des Bauteils."
                    else "Schleife das Amperemeter in den Zweig ein; parallel misst es diesen Strom nicht.",
                )
            }
            "meterAcross" -> {
                val meter = part(rule.role)
                val target = part(rule.target)
                if (meter.kind != WBKind.voltmeter || target.pinIDs.size != 2) noReading()
                val netlist = WorkbenchNetlist.build(document)
                // Nodes are compared as ordered lists, so polarity matters unless absolutePolarity
                // also accepts the reversed pair. A meter whose two ends share one node measures
                // nothing and fails.
                val measured = listOf(netlist.node[meter.endpoint(0)], netlist.node[meter.endpoint(1)])
                val across = listOf(netlist.node[target.endpoint(0)], netlist.node[target.endpoint(1)])
                val measuresSomething = measured[0] != measured[1]
                val correct = measuresSomething && (measured == across || (rule.absolutePolarity == true && measured == across.reversed()))
                ruleCheck(
                    rule,
                    correct,
                    if (correct) "Das Voltmeter liegt an den beiden Anschlüssen des Bauteils."
                    else "Verbinde das Voltmeter parallel zum geforderten Bauteil; beachte die Polung.",
                )
            }
            "noShort" -> {
                // This solves the document as drawn and then once for every truth row of every
                // rule. The first solve that throws ends the rule through the catch in evaluate,
                // so the check passes only when no solve fails.
                solve(budget, document)
                exercise.rules.flatMap { it.truth.orEmpty() }.forEach { row ->
                    solve(budget, variantFor(document, bindings, exercise, row))
                }
                ruleCheck(rule, true, "Alle geprüften Schalterstellungen sind ohne Kurzschluss berechenbar.")
            }
            "lampTruthTable" -> {
                val lamp = part(rule.role)
                if (lamp.kind != WBKind.lamp) throw ExerciseError("Ordne der Aufgabe die Lampe zu.", missing = true)
                // Every switch key used in the table must be bound before any row is solved.
                rule.truth.orEmpty().flatMap { it.switches.keys }
                    .toSet()
                    .forEach { component -> part(component) }
                val lines = mutableListOf<String>()
                var passedAll = true
                for (row in rule.truth.orEmpty()) {
                    // Sorting by key keeps the row description stable whatever order the switches
                    // map has.
                    val description = row.switches.toSortedMap().entries.joinToString(" · ") { "${it.key}: ${it.value}" }
                    // A switch position that cannot be solved fails only this row.
                    val result = try {
                        val variant = variantFor(document, bindings, exercise, row)
                        solve(budget, variant)
                    } catch (error: Exception) {
                        budget.checkpoint()
                        lines += "✗ $description: ${error.message}"
                        passedAll = false
                        continue
                    }
                    // This lookup sits outside the row's try. A lamp missing from the result
                    // therefore fails the whole rule, not just this row.
                    val reading = result.lamps[lamp.id] ?: noReading()
                    val power = reading.power
                    // An "on" row passes when the power lies within the inclusive range
                    // minimumPower to maximumPower. An "off" row needs a power of magnitude at
                    // most 1e-8.
                    val passed = if (row.on) power >= (rule.minimumPower ?: Double.POSITIVE_INFINITY) && power <= (rule.maximumPower ?: 0.0)
                    else abs(power) <= 1e-8
                    passedAll = passedAll && passed
                    lines += "${if (passed) "✓" else "✗"} $description → Soll ${if (row.on) "EIN" else "AUS"}, ${WBSwiftText.fraction3(power)} W"
                }
                ruleCheck(
                    rule,
                    passedAll,
                    if (passedAll) "Die Lampe reagiert in jeder Stellung wie gefordert." else "Mindestens eine Stellung schaltet die Lampe anders als gefordert.",
                    lines,
                )
            }
            else -> throw WBError("invalidState")
        }
    }

    /**
     * missing marks failures caused by an incomplete part assignment or an absent reading.
     */
    private class ExerciseError(message: String, val missing: Boolean = false) : Exception(message)

    private fun partFor(bindings: Map<String, String>, document: WorkbenchDocument, exercise: WorkshopExercise, key: String?): WBPart {
        /**
         * The bound id must name an existing part and the key must exist among the starter parts.
         * The part's kind must equal the kind registered for the starter model, and the part must
         * be bound to exactly one key. Example: two keys bound to the same id give a count of 2
         * and are rejected.
         */
        val part = bindings[key]?.let { document.part(it) }
        val starter = exercise.starter.parts.find { it.key == key }
        if (part == null || starter == null || part.kind != WorkbenchModelRegistry.kind(starter.model) || bindings.values.count { it == part.id } != 1)
            throw ExerciseError("Ordne der Aufgabe das Bauteil ${key ?: "Bauteil"} zu.", missing = true)
        return part
    }

    private fun variantFor(document: WorkbenchDocument, bindings: Map<String, String>, exercise: WorkshopExercise, row: WorkshopExercise.TruthRow): WorkbenchDocument {
        // Changes go only into the copy, so the caller's document is left untouched. Parts are
        // resolved on the original and then found in the copy by id.
        val variant = document.deepCopy()
        row.switches.forEach { (key, rawValue) ->
            val source = partFor(bindings, document, exercise, key)
            val part = variant.part(source.id)!!
            val (name, value) = when (source.kind) {
                // Any nonzero value means closed or pressed, and 0 means open or released.
                WBKind.switchDevice -> "closed" to (rawValue != 0)
                WBKind.pushButton, WBKind.stopButton -> "pressed" to (rawValue != 0)
                WBKind.changeover, WBKind.crossover -> {
                    // A changeover or crossover position outside 1..2 throws
                    // IllegalArgumentException. In a truth table this fails only the affected row.
                    require(rawValue in 1..2)
                    "position" to rawValue.toDouble()
                }
                else -> throw ExerciseError("$key ist kein passender Schalter für diese Aufgabe.")
            }
            // Adding the pair replaces any earlier value stored under the same parameter name.
            part.parameters = part.parameters + (name to value)
        }
        return variant
    }

    private fun solve(budget: NumericalBudget, document: WorkbenchDocument): WBDCResult {
        budget.checkpoint()
        // Time-dependent parts are rejected before solving, because only DC states are checked
        // here.
        if (document.parts.any { it.kind?.isDynamic == true }) throw ExerciseError("Diese Beispielaufgabe prüft Gleichstromzustände; zeitabhängige Bauteile benötigen eine Zeitverlaufsaufgabe.")
        val result = WorkbenchDC.evaluate(document, budget)
        budget.checkpoint()
        // A diagnosis is turned into an error, so callers only ever receive results that have no
        // diagnosis.
        result.diagnosis?.let { throw ExerciseError(it.message) }
        return result
    }

    private fun ruleCheck(
        rule: WorkshopExercise.Rule,
        passed: Boolean,
        explanation: String,
        details: List<String> = emptyList(),
        missing: Boolean = false,
    ) = WorkshopExerciseResult.Check(rule.id, rule.title, passed, explanation, details, missing)

    private fun formatNumber(value: Double): String = WBSwiftText.g12(value)

    /**
     * Builds a graph whose edges are the conductive pin pairs of every part except references,
     * voltmeters and scopes, keeping only pairs that join distinct nodes. It then walks outward
     * from the target through nodes of degree two.
     */
    private fun inSeries(meter: WBPart, target: WBPart, doc: WorkbenchDocument, budget: NumericalBudget): Boolean {
        val netlist = WorkbenchNetlist.build(doc)
        val meterNodes = setOf(netlist.node[meter.endpoint(0)], netlist.node[meter.endpoint(1)])
        val targetNodes = setOf(netlist.node[target.endpoint(0)], netlist.node[target.endpoint(1)])
        // The meter and target must each span two distinct nodes, and they must not share the same
        // node pair, since that would place them in parallel.
        if (meterNodes.size != 2 || targetNodes.size != 2 || meterNodes == targetNodes) return false
        val edges = doc.parts.filter { it.kind !in listOf(WBKind.reference, WBKind.voltmeter, WBKind.scope) }.flatMap { part ->
            part.conductivePairs().mapNotNull { (from, to) ->
                val a = netlist.node[part.endpoint(from)]
                val b = netlist.node[part.endpoint(to)]
                if (a != null && b != null && a != b) Triple(a, b, part.id) else null
            }
        }
        // Only the first edge belonging to the target is used as the start of the walk.
        val targetEdge = edges.indexOfFirst { it.third == target.id }
        if (targetEdge < 0) return false
        // Follow the unbranched path from each side of the target until it forks or reaches the meter.
        for (start in listOf(edges[targetEdge].first, edges[targetEdge].second)) {
            var node = start
            var previous = targetEdge
            val visited = mutableSetOf(targetEdge)
            while (true) {
                budget.checkpoint()
                val options = edges.indices.filter { (edges[it].first == node || edges[it].second == node) }
                // A node with exactly two incident edges is unbranched. More edges means a fork,
                // and fewer means a dead end; either stops the walk.
                if (options.size != 2) break
                val next = options.firstOrNull { it != previous } ?: break
                previous = next
                // The visited set stops the walk from circling a closed loop forever.
                if (previous in visited) break
                if (edges[previous].third == meter.id) return true
                visited += previous
                // The walk moves on to the far end of the edge it just stepped onto.
                node = if (edges[previous].first == node) edges[previous].second else edges[previous].first
            }
        }
        return false
    }
}
