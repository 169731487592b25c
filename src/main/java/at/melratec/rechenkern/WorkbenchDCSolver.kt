package at.melratec.rechenkern

/**
 * DC operating-point solver on the scaled MNA system: Newton iteration for
 * nonlinear models, a direct expert solve otherwise.
 */
object WorkbenchDCSolver {

    /** Calculates the DC operating point as a descriptor reduction with zero derivative. */
    fun reduce(model: MNAModel, budget: NumericalBudget = NumericalBudget()): DescriptorReduction {
        // evaluate returns a short-circuit diagnosis before calling this when the nullity is
        // nonzero.
        checkNumerical(model.analysis == WBAnalysisKind.dc && model.structuralCurrentNullity == 0, NumericalCode.underdetermined)
        val scaled = MNABuilder.scaled(model)
        val count = model.count
        val scaledState: DoubleArray
        if (model.hasNonlinear) {
            val result = WBNewton.solve(initial = DoubleArray(count),
                budget = budget, maximumFraction = model::junctionStepFraction,
                converged = { model.amplifiers.isEmpty() || model.equationsAccurate(it, DoubleArray(count)) },
                evaluate = { x ->
                    val nonlinear = model.nonlinear(x)
                    WBNewton.Evaluation(model.a.applying(x).plus(nonlinear.f).minus(model.b), model.a.plus(nonlinear.j))
                })
            // Newton works on the unscaled model, so its result is divided by the column scale to
            // join the scaled path before the common rescaling below.
            scaledState = quotient(result, scaled.columns)
        } else if (count > 0) {
            // The dense solve is charged as count cubed, so 20 unknowns cost 8000 budget units.
            budget.checkpoint(count * count * count)
            val solved = DCExpertSolve.solve(scaled.a, scaled.b)
            budget.checkpoint()
            // Ill-conditioned or inaccurate solutions fail here instead of yielding a state.
            checkNumerical(solved.reciprocalCondition >= 1e-8 && solved.forwardError.isFinite()
                    && solved.forwardError <= 1e-8 && solved.backwardError.isFinite())
            scaledState = solved.value
        } else scaledState = DoubleArray(0)
        val state = product(scaledState, scaled.columns)
        // Validate the unscaled state with zero derivative.
        model.validatePhysical(state, DoubleArray(count))
        return DescriptorReduction(model,
            WBMatrix(0, 0), WBMatrix(0, 0), DoubleArray(0),
            WBMatrix(count, 0), state, DoubleArray(0), 0.0, 0.001, WBMatrix(count, 0))
    }
}
