/*
 * Derives displayed wire currents and wire voltages from a solved circuit model. cutSides links
 * endpoints by wires and by shared net-label names. For each wire, it then finds the endpoints
 * still reachable from the wire's start with that wire removed. potentials turns the solver state
 * into a node-to-value map. field combines both: it sums terminal currents over each wire's cut to
 * get the current, and it measures the start node against a reference part in the same island.
 */
package at.melratec.rechenkern

object WorkbenchFlow {
    fun cutSides(document: WorkbenchDocument): Map<String, Set<WBEndpoint>?> {
        // The first endpoint seen for each label name becomes the hub, and every later label of
        // that name is tied to it. For example, three "VCC" labels at p, q and r give the links
        // p–q and p–r.
        val labelTie = mutableMapOf<String, WBEndpoint>()
        val edges = mutableListOf<Pair<WBEndpoint, WBEndpoint>>()
        document.netLabels.forEach { label ->
            labelTie[label.name]?.let {
                edges += it to label.endpoint
            } ?: run {
                labelTie[label.name] = label.endpoint
            }
        }
        // Each link is stored in both directions with its owner: the wire id for a wire, or null
        // for a label link. The search can then skip exactly the wire under test.
        val allEdges = mutableMapOf<WBEndpoint, MutableList<Pair<WBEndpoint, String?>>>()
        fun edge(a: WBEndpoint, b: WBEndpoint, owner: String?) {
            allEdges.getOrPut(a) { mutableListOf() }.add(b to owner)
            allEdges.getOrPut(b) { mutableListOf() }.add(a to owner)
        }
        document.wires.forEach { wire ->
            edge(wire.a, wire.b, wire.id)
        }
        edges.forEach { edge(it.first, it.second, null) }

        // Endpoints reachable from the wire's start without crossing the wire itself;
        // null when its end is still reachable (the wire lies on a loop).
        return document.wires.associate { wire ->
            val visited = mutableSetOf(wire.a)
            val queue = mutableListOf(wire.a)
            // The queue only grows; index walks it, so the loop is a breadth-first search that
            // never removes items from the front.
            var index = 0
            while (index < queue.count()) {
                val current = queue[index]; index += 1
                allEdges[current].orEmpty().forEach { (neighbor, owner) ->
                    if (owner != wire.id && visited.add(neighbor)) queue += neighbor
                }
            }
            // The returned set always contains wire.a itself.
            wire.id to if (visited.contains(wire.b)) null else visited.toSet()
        }
    }

    /**
     * A node with no entry in nodeVariables reads as 0.0.
     */
    fun potentials(model: MNAModel, state: DoubleArray): Map<Int, Double> =
        model.netlist.nodes.indices.associateWith { node -> model.nodeVariables[node]?.let { state[it] } ?: 0.0 }

    fun field(
        document: WorkbenchDocument,
        model: MNAModel,
        potentials: Map<Int, Double>,
        terminalCurrents: Map<WBEndpoint, Double>,
        cuts: Map<String, Set<WBEndpoint>?>,
        time: Double?,
    ): WBFlowField {
        val result = WBFlowField(time = time)
        // Each reference part contributes the node of its pin 0; references whose endpoint has no
        // node are dropped.
        val references = document.parts
            .filter { it.kind == WBKind.reference }
            .mapNotNull { model.netlist.node[it.endpoint(0)] }
        document.wires.forEach { wire ->
            val cut = cuts[wire.id]
            result.wireCurrents[wire.id] = if (cut != null) {
                WBMeasurement(
                    value = -cut.sumOf { terminalCurrents[it] ?: 0.0 },
                    status = WBMeasurementStatus.defined,
                    unit = "A",
                )
            } else WBMeasurement.absent(WBMeasurementStatus.underdetermined, "A")

            val start = model.netlist.node[wire.a]
            // The first reference in the same island as the wire's start is used, so the voltage
            // is measured against a node connected to the wire.
            val reference = references.firstOrNull {
                model.island[it] == model.island[start]
            }
            val a = potentials[start]
            val b = potentials[reference]
            // The voltage is defined only when both nodes and both potentials exist; otherwise it
            // reads undefinedReference.
            result.wireVoltages[wire.id] = if (start != null && reference != null && a != null && b != null) {
                WBMeasurement(a - b, WBMeasurementStatus.defined, "V")
            } else WBMeasurement.absent(WBMeasurementStatus.undefinedReference, "V")
        }
        return result
    }
}
