/*
 * Tells which pin pairs of a controlled-source kind need ideal branches. It also checks that
 * voltage-controlled sources with non-zero gain have control pins on nodes within one island;
 * `validate` throws `WBSourceError` at the first failing part.
 */
package at.melratec.rechenkern

object WBSourceTopology {
    fun idealPairs(kind: WBKind): List<Pair<Int, Int>> = buildList {
        if (kind.isControlledVoltageOutput) add(0 to 1)
        if (kind.isCurrentControlledSource) add(2 to 3)
    }

    fun isControlledOutput(branch: WBIdealBranch, part: WBPart): Boolean =
        part.kind?.isControlledVoltageOutput == true && branch.positive == part.endpoint(0)

    fun validate(model: MNAModel) {
        for (part in model.netlist.parts) {
            if (part.kind != WBKind.vcvs && part.kind != WBKind.vccs) continue
            if (WBSourceConfiguration(part).factor == 0.0) continue
            val cp = model.netlist.node[part.endpoint(2)]
            val cn = model.netlist.node[part.endpoint(3)]
            // Fails if a control endpoint maps to no node, the positive node has no island, or the
            // two islands differ.
            if (cp == null || cn == null || model.island[cp] == null || model.island[cp] != model.island[cn]) {
                throw WBSourceError(part.id, part.label)
            }
        }
    }
}
