/*
 * Builds an undirected graph of circuit nodes joined by conducting paths inside parts, then
 * reports for each logic part or 555 timer which input pins reach its ground node through that
 * graph. Each part kind adds fixed pin joins. Logic outputs are tied to supply or ground according
 * to WBLogicConfiguration and the part's control word, and the remaining parts use conductivePairs
 * for their current switch state. rejectDirectLoops separately links gates whose output node feeds
 * another gate's input and fails on the first cycle it finds. The two functions share no state.
 */
package at.melratec.rechenkern

object WBLogicTopology {

    /**
     * Maps each logic part and 555 timer to one flag per input pin: true when that pin's node is
     * joined to the part's ground node.
     */
    fun connections(
        net: WorkbenchNetlist,
        switches: Map<String, Boolean>,
        words: Map<String, Int>
    ): Map<String, List<Boolean>> {
        // Every join adds the edge in both directions, so reachability does not depend on pin
        // order.
        val adjacency = mutableMapOf<Int, MutableSet<Int>>()

        // If either pin has no node in the netlist, the join does nothing.
        fun join(part: WBPart, a: Int, b: Int) {
            val left = net.node[part.endpoint(a)] ?: return
            val right = net.node[part.endpoint(b)] ?: return
            adjacency.getOrPut(left) { mutableSetOf() }.add(right)
            adjacency.getOrPut(right) { mutableSetOf() }.add(left)
        }

        for (part in net.parts) {
            when (val kind = part.kind) {
                // Reference parts and parts without a kind add no edges.
                WBKind.reference, null -> Unit
                else -> when {
                    // Von den Messgeräten leitet nur das Amperemeter.
                    kind.isMeter -> if (kind == WBKind.ammeter) join(part, 0, 1)
                    // These joins chain pins 7, 4 and 0, so pin 7 also reaches ground through pin
                    // 4.
                    kind == WBKind.timer555 -> {
                        join(part, 7, 4)
                        join(part, 4, 0)
                        // Sind die Bits 0 und 1 des Steuerworts gesetzt, hängt Pin 2 an Pin 7, sonst an Pin 0.
                        join(part, 2, if ((words[part.id] ?: 0) and 3 == 3) 7 else 0)
                        join(part, 6, 0)
                    }
                    kind.isLogic -> {
                        val configuration = WBLogicConfiguration(part)
                        // Supply and ground are always joined, so an input wired to either rail
                        // reaches ground.
                        val (supply, ground) = kind.logicSupplyPins
                        join(part, supply, ground)
                        // Each output is modelled as a short to the rail it currently drives.
                        for (output in kind.logicOutputPins) {
                            join(
                                part,
                                output,
                                if (configuration.outputHigh(output, words[part.id] ?: 0)) {
                                    supply
                                } else {
                                    ground
                                }
                            )
                        }
                    }
                    // Amplifier pins 0 and 3 both join pin 4, and pin 1 joins pin 2.
                    kind.isAmplifier -> {
                        join(part, 0, 4)
                        join(part, 3, 4)
                        join(part, 1, 2)
                    }
                    // Both transistor kinds conduct between pins 0 and 2 regardless of any gate
                    // state.
                    kind == WBKind.nmos || kind == WBKind.pmos -> join(part, 0, 2)
                    else -> for ((a, b) in part.conductivePairs(switches[part.id])) join(part, a, b)
                }
            }
        }

        // Breadth-first search over the adjacency; when start equals target it returns true even
        // if the node has no edges.
        fun reaches(start: Int, target: Int): Boolean {
            val queue = ArrayDeque(listOf(start))
            val seen = mutableSetOf(start)
            while (queue.isNotEmpty()) {
                val node = queue.removeFirst()
                if (node == target) return true
                for (next in adjacency[node].orEmpty()) {
                    if (seen.add(next)) queue += next
                }
            }
            return false
        }

        return net.parts
            .filter { it.kind?.isLogic == true || it.kind == WBKind.timer555 }
            .associate { part ->
                val kind = part.kind!!
                val inputs = if (kind == WBKind.timer555) WBTimer555Configuration.inputPins else kind.logicInputPins
                // The timer's ground pin is fixed at pin 0.
                val ground = if (kind == WBKind.timer555) 0 else kind.logicSupplyPins.second
                // Keeps one flag per input pin, in the order of that input pin list.
                part.id to inputs.map { input ->
                    val inputNode = net.node[part.endpoint(input)]
                    val groundNode = net.node[part.endpoint(ground)]
                    // An input or ground pin without a node counts as not connected.
                    inputNode != null && groundNode != null && reaches(inputNode, groundNode)
                }
            }
    }

    /**
     * Throws WBDigitalError when links from a gate's pin 0 to gate inputs on the same node form a
     * cycle, including a gate that feeds its own input.
     */
    fun rejectDirectLoops(net: WorkbenchNetlist) {
        val gates = net.parts.filter { it.kind?.isLogicGate == true }
        // An edge from gate to target means target has an input pin on the node of gate's pin 0.
        val graph = gates.associate { gate ->
            gate.id to gates.filter { target ->
                val pins = target.kind!!.logicInputPins
                pins.any { net.node[target.endpoint(it)] == net.node[gate.endpoint(0)] }
            }.map { it.id }
                .toSet()
        }

        // done marks gates already entered, and active holds the current depth-first path in
        // visiting order.
        val done = mutableSetOf<String>()
        val active = linkedSetOf<String>()

        fun visit(id: String) {
            // Reaching a gate that is still on the path closes a cycle. The error carries every
            // gate on the path, which can include gates leading into the cycle.
            if (id in active) {
                throw WBDigitalError(
                    active.toSet(),
                    "Direkte kombinatorische Rückkopplung. Verwende einen ausdrücklich unterstützten Speicherbaustein; diese Gatter sind keine Flipflops."
                )
            }
            // This check comes after the active test, so a revisited gate that is still on the
            // path is reported before it can be skipped as done.
            if (!done.add(id)) return
            active += id
            // Sorting fixes the visiting order, so the same netlist always reports the same gate
            // set.
            graph[id].orEmpty().sorted().forEach(::visit)
            active -= id
        }

        // Starting from every gate also reaches parts of the graph that are not connected to each
        // other.
        gates.forEach { visit(it.id) }
    }
}
