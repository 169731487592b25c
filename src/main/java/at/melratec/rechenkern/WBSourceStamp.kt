/*
 * Stamps linear sources into the MNA matrix `a` and right-hand side `b`, and later reads their
 * terminal currents back out of a solved state vector. `apply` visits each netlist part whose kind
 * is a linear source. An independent current source only changes `b`. The four controlled kinds
 * add gain terms to `a`, using `model.coefficient` rows for pin pairs and the ideal-branch
 * variables found by `variable`. So `idealBranches` must already hold the needed branches before
 * `apply` or `terminalCurrents` runs.
 */
package at.melratec.rechenkern

object WBSourceStamp {
    fun apply(model: MNAModel) {
        for (part in model.netlist.parts) {
            if (part.kind?.isLinearSource == true) stamp(part, model)
        }
    }

    private fun stamp(part: WBPart, model: MNAModel) {
        val configuration = WBSourceConfiguration(part)
        val factor = configuration.factor
        val positive = part.endpoint(0)
        val negative = part.endpoint(1)
        val outputCoefficients = model.coefficient(positive, negative)
        if (configuration.kind == WBKind.current) {
            // Subtracts factor times each coefficient from `b`; coefficients [1, -1] with factor 2
            // give -2 and +2.
            for (index in outputCoefficients.indices) model.b[index] -= outputCoefficients[index] * factor
            return
        }
        val controlCoefficients = model.coefficient(part.endpoint(2), part.endpoint(3))
        when (configuration.kind) {
            WBKind.vccs -> {
                for (r in outputCoefficients.indices) {
                    // Zero coefficients are skipped, so only non-zero products reach `a`.
                    if (outputCoefficients[r] == 0.0) continue
                    for (c in controlCoefficients.indices) {
                        if (controlCoefficients[c] == 0.0) continue
                        val a = model.a
                        // Transconductance term: the entry gains output coefficient × factor ×
                        // control coefficient.
                        a.set(r, c, a.get(r, c) + outputCoefficients[r] * factor * controlCoefficients[c])
                    }
                }
            }
            WBKind.vcvs -> {
                val variable = variable(part, 0, model)
                for (column in controlCoefficients.indices) {
                    val a = model.a
                    // Only the auxiliary row of the output branch changes; it subtracts factor
                    // times the control-pin voltage.
                    a.set(variable, column, a.get(variable, column) - controlCoefficients[column] * factor)
                }
            }
            WBKind.cccs -> {
                val controller = variable(part, 2, model)
                for (row in outputCoefficients.indices) {
                    val a = model.a
                    // The controlling branch current, scaled by factor, is injected into the
                    // output node rows.
                    a.set(row, controller, a.get(row, controller) + outputCoefficients[row] * factor)
                }
            }
            WBKind.ccvs -> {
                val variable = variable(part, 0, model)
                val controller = variable(part, 2, model)
                val a = model.a
                // A single entry links the output branch row to the controlling branch current.
                a.set(variable, controller, a.get(variable, controller) - factor)
            }
            else -> throw WBError("invalidState")
        }
    }

    fun variable(part: WBPart, pin: Int, model: MNAModel): Int {
        val endpoint = part.endpoint(pin)
        // Matches on part id and the branch's positive endpoint; if no branch matches, it throws
        // `WBError`.
        return model.idealBranches.firstOrNull { it.partID == part.id && it.positive == endpoint }?.variable
            ?: throw WBError("invalidState")
    }

    fun terminalCurrents(part: WBPart, model: MNAModel, state: DoubleArray): DoubleArray {
        val configuration = WBSourceConfiguration(part)
        // Only current-controlled kinds have a controlling branch current; other kinds use 0.
        val controller = if (configuration.kind.isCurrentControlledSource) state[variable(part, 2, model)] else 0.0
        val output = when (configuration.kind) {
            WBKind.vccs -> configuration.factor * BoundedLinearAlgebra.dot(model.coefficient(part.endpoint(2), part.endpoint(3)), state)
            WBKind.vcvs, WBKind.ccvs -> state[variable(part, 0, model)]
            WBKind.cccs -> configuration.factor * controller
            else -> throw WBError("invalidState")
        }
        // Order is pins 0, 1, 2, 3; each pair carries equal and opposite currents.
        return doubleArrayOf(output, -output, controller, -controller)
    }
}
