/*
 * Finds a consistent starting point for a model whose equations mix algebraic and differential
 * parts, returning physical currents and their time derivatives, or null when a needed system is
 * rank-deficient. solve builds an augmented linear system from the branch matrix plus a reactance
 * block. It seeds WBNewton with the linear solution or an energy-based guess, using equations as
 * the residual, limit as the step clamp and accurate as the stop test. It then solves a tangent
 * system for the derivative and converts both results to physical units.
 */
package at.melratec.rechenkern

object WBIndexOneInitialState {
    fun solve(
        model: MNAModel,
        time: Double,
        columns: DoubleArray,
        rows: DoubleArray,
        a: WBMatrix,
        e: WBMatrix,
        energyBasis: WBMatrix,
        leftNull: WBMatrix,
        energy: DoubleArray,
        storage: WBMatrix? = null,
        storageValues: DoubleArray? = null,
    ): WBPhysicalPoint? {
        // The unknowns are count scaled currents followed by rank rate coefficients; physical
        // currents are point times columns, and equation rows are scaled by rows.
        val count = model.count
        val rank = energy.size
        val augmentedCount = count + rank
        val source = model.forcing(time)
        val scaledSource = product(source, rows)
        val derivativeSource = model.forcing(time, true)
        val scaledDerivativeSource = product(derivativeSource, rows)
        // Rates enter scaled by 1000, and accurate and the final derivative multiply by 1000
        // again, so all three must change together.
        val scaledReactance = e.multiplying(energyBasis).times(1_000.0)
        val matrix = WBMatrix(augmentedCount, augmentedCount)
        // Without explicit storage data, the bottom rows use energyBasis transposed and match it
        // against energy.
        val storageTransform = storage ?: energyBasis.transposed
        val scaledEnergy = storageValues ?: energy
        val scaledRHS = append(scaledSource, scaledEnergy)
        // The top rows hold a followed by the scaled reactance; the bottom rank rows fill only the
        // first count columns, so they constrain currents alone.
        for (row in 0 until count) {
            for (column in 0 until count) matrix.set(row, column, a.get(row, column))
            for (column in 0 until rank) matrix.set(row, count + column, scaledReactance.get(row, column))
        }
        for (row in 0 until rank) {
            for (column in 0 until count) matrix.set(count + row, column, storageTransform.get(row, column))
        }
        // The fallback guess takes currents from energyBasis applied to energy and sets all rates
        // to zero.
        var initial = append(energyBasis.applying(energy), DoubleArray(rank))
        // Prefer the linear solution as starting point when it is of full rank.
        try {
            // A NumericalError or a rank-deficient result leaves the fallback guess in place.
            val solution = BoundedLinearAlgebra.solve(matrix, scaledRHS)
            if (solution.rank == augmentedCount) initial = solution.value
        } catch (error: NumericalError) {
        }

        val guessEquation = equations(count, columns, model, matrix, scaledRHS, rows, initial)
        // A singular Jacobian at the guess means Newton cannot proceed, so no point is returned.
        if (rank(guessEquation.jacobian) != augmentedCount) return null

        fun limit(
            point: DoubleArray,
            step: DoubleArray,
        ): Double {
            val physicalPoint = DoubleArray(count) { point[it] * columns[it] }
            val physicalStep = DoubleArray(count) { step[it] * columns[it] }
            // The clamp starts from the junction step fraction in physical units and is then
            // shortened for each amplifier.
            var factor = model.junctionStepFraction(physicalPoint, physicalStep)
            for (amplifier in model.amplifiers) {
                val x = BoundedLinearAlgebra.dot(amplifier.difference, physicalPoint)
                val direction = BoundedLinearAlgebra.dot(amplifier.difference, physicalStep)
                val headroom = maxOf(
                    0.1,
                    BoundedLinearAlgebra.dot(amplifier.supply, physicalPoint) / 2.0 - amplifier.equation.headroom,
                ) / amplifier.equation.gain
                // A step that jumps an amplifier input across the whole band is cut to stop at the
                // far edge: x=2, headroom=1 and direction=-5 give the factor 3/5=0.6, which lands
                // at x=-1.
                if (x > headroom && x + direction < -headroom) {
                    factor = minOf(factor, (x + headroom) / -direction)
                } else if (x < -headroom && x + direction > headroom) {
                    factor = minOf(factor, (-x + headroom) / direction)
                }
            }
            return factor
        }

        // Currents and rates are converted back to physical values so that the model judges
        // convergence on unscaled equations.
        fun accurate(point: DoubleArray): Boolean {
            val physicalPoint = DoubleArray(count) { point[it] * columns[it] }
            val physicalRate = energyBasis.applying(point.copyOfRange(count, point.size))
            val physicalDerivative = DoubleArray(count) { physicalRate[it] * columns[it] * 1_000.0 }
            return model.equationsAccurate(physicalPoint, physicalDerivative, time)
        }

        fun scaledEquations(point: DoubleArray): WBNewton.Evaluation =
            equations(count, columns, model, matrix, scaledRHS, rows, point)

        val solution = WBNewton.solve(
            initial = initial,
            maximumFraction = ::limit,
            converged = ::accurate,
            evaluate = ::scaledEquations,
        )
        // The converged Jacobian must also be nonsingular, or the point is rejected.
        if (rank(equations(count, columns, model, matrix, scaledRHS, rows, solution).jacobian) != augmentedCount) {
            return null
        }

        val currents = DoubleArray(count) { index -> solution[index] * columns[index] }
        val nonlinear = model.nonlinear(currents)
        val total = model.a.plus(nonlinear.j)
        // Scales the full Jacobian like the top block in equations, by rows per row and by columns
        // per column.
        for (row in 0 until count) for (column in 0 until count) {
            total.set(row, column, total.get(row, column) * (rows[row] * columns[column]))
        }
        val compatibility = leftNull.multiplying(total)
        val compatibilityRHS = leftNull.applying(scaledDerivativeSource)

        // The first rank rows pair energyBasis transposed with the solved rates; the remaining
        // count minus rank rows pair the compatibility equations with the source derivative
        // divided by 1000.
        val tangentMatrix = WBMatrix(count, count)
        val tangentRHS = append(
            solution.copyOfRange(count, solution.size),
            DoubleArray(compatibilityRHS.size) { compatibilityRHS[it] / 1_000.0 },
        )
        for (row in 0 until rank) {
            for (column in 0 until count) tangentMatrix.set(row, column, energyBasis.get(column, row))
        }
        for (row in 0 until count - rank) {
            for (column in 0 until count) tangentMatrix.set(
                rank + row,
                column,
                compatibility.get(row, column),
            )
        }
        if (rank(tangentMatrix) != count) return null
        val derivative = BoundedLinearAlgebra.luSolve(tangentMatrix, tangentRHS)
        // Multiplying the scaled derivative by columns and by 1000 undoes both scalings.
        val physicalDerivative = DoubleArray(count) { index -> derivative[index] * columns[index] * 1_000.0 }
        model.validatePhysical(currents, physicalDerivative, time)
        return WBPhysicalPoint(time, currents, physicalDerivative)
    }

    internal fun equations(
        count: Int,
        columns: DoubleArray,
        model: MNAModel,
        matrix: WBMatrix,
        rhs: DoubleArray,
        rows: DoubleArray,
        point: DoubleArray,
    ): WBNewton.Evaluation {
        // Only the top count rows get the nonlinear part: the residual gains f scaled by rows, and
        // the Jacobian gains j scaled by rows[row]*columns[column], while the bottom rank rows
        // stay linear.
        val currents = DoubleArray(count) { index -> point[index] * columns[index] }
        val nonlinear = model.nonlinear(currents)
        val jacobian = matrix.copy()
        val residual = matrix.applying(point) - rhs
        for (row in 0 until count) {
            residual[row] += nonlinear.f[row] * rows[row]
            for (column in 0 until count) jacobian.set(
                row,
                column,
                jacobian.get(row, column) + nonlinear.j.get(row, column) * rows[row] * columns[column],
            )
        }
        return WBNewton.Evaluation(residual, jacobian)
    }

    // Rank of a copy equilibrated by the largest magnitude per row, then per column.
    private fun rank(matrix: WBMatrix): Int {
        checkCancellation()
        val conditioned = matrix.copy()
        // Zero rows and columns keep scale 0 and are left unchanged; for example, the row [2, -4]
        // becomes [0.5, -1] before the column pass.
        for (row in 0 until conditioned.rows) {
            val scale = (0 until conditioned.cols).maxOfOrNull { column -> kotlin.math.abs(conditioned.get(row, column)) } ?: 0.0
            if (scale > 0) for (column in 0 until conditioned.cols) conditioned.set(row, column, conditioned.get(row, column) / scale)
        }
        for (column in 0 until conditioned.cols) {
            val scale = (0 until conditioned.rows).maxOfOrNull { row -> kotlin.math.abs(conditioned.get(row, column)) } ?: 0.0
            if (scale > 0) for (row in 0 until conditioned.rows) conditioned.set(row, column, conditioned.get(row, column) / scale)
        }
        // The rank comes from the SVD of the equilibrated copy, so the caller's matrix keeps its
        // values.
        return BoundedLinearAlgebra.svd(conditioned).rank
    }
}
