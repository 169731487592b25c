/*
 * During transient analysis only, couples each transformer's two windings by subtracting the
 * configured mutual inductance from both off-diagonal entries of the model's e matrix that link
 * the winding branch variables.
 */
package at.melratec.rechenkern

object WBMagneticStamp {
    fun apply(model: MNAModel) {
        if (model.analysis != WBAnalysisKind.transient) return
        model.netlist.parts.filter { it.kind == WBKind.transformer }.forEach { part ->
            val cfg = WBMagneticConfiguration(part)
            val branches = model.idealBranches.filter { it.partID == part.id }
            wbCheck(branches.size == 2, "invalidState")
            // Primary is the branch whose positive node is endpoint 0 and secondary the one at
            // endpoint 2; a missing match throws instead of stamping.
            val primary = branches.firstOrNull { it.positive == part.endpoint(0) }
                ?: throw WBError("invalidState")
            val secondary = branches.firstOrNull { it.positive == part.endpoint(2) }
                ?: throw WBError("invalidState")
            // Couple both winding branches through the mutual inductance.
            model.e[primary.variable, secondary.variable] =
                model.e[primary.variable, secondary.variable] - cfg.mutualInductance
            model.e[secondary.variable, primary.variable] =
                model.e[secondary.variable, primary.variable] - cfg.mutualInductance
        }
    }
}
