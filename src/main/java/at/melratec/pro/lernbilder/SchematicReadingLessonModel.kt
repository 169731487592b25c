/*
 * Builds one of three fixed small graphs over nodes A to D, chosen by the example, and answers
 * whether two nodes are joined. Labels and edges are set once at construction, and isConnected
 * only reads them.
 */
package at.melratec.pro.lernbilder

class SchematicReadingLessonModel(val example: Example) {
    enum class Example { JUNCTION, CROSSING, NAMED_NETS }

    data class Edge(val from: String, val to: String)

    /**
     * Each key labels itself; JUNCTION adds hub J, and NAMED_NETS adds X and Y.
     */
    val nodeLabels: Map<String, String> = mapOf("A" to "A", "B" to "B", "C" to "C", "D" to "D").let { base ->
        when (example) {
            Example.JUNCTION -> base + ("J" to "J")
            Example.CROSSING -> base
            Example.NAMED_NETS -> base + mapOf("X" to "X", "Y" to "Y")
        }
    }

    val edges: List<Edge> = when (example) {
        Example.JUNCTION -> listOf(Edge("A", "J"), Edge("B", "J"), Edge("C", "J"), Edge("D", "J"))
        // A–B and C–D share no node, so isConnected("A", "C") is false here.
        Example.CROSSING -> listOf(Edge("A", "B"), Edge("C", "D"))
        Example.NAMED_NETS -> listOf(Edge("A", "X"), Edge("B", "X"), Edge("C", "Y"), Edge("D", "Y"))
    }

    // Depth-first search treating every edge as undirected.
    fun isConnected(from: String, to: String): Boolean {
        // Keys missing from nodeLabels give false without searching.
        if (nodeLabels[from] == null || nodeLabels[to] == null) return false
        val visited = mutableSetOf<String>()
        val stack = mutableListOf(from)
        visited += from
        while (stack.isNotEmpty()) {
            val node = stack.removeAt(stack.lastIndex)
            if (node == to) return true
            edges.forEach { edge ->
                val next = when (node) {
                    edge.from -> edge.to
                    edge.to -> edge.from
                    else -> null
                }
                // visited.add is false for a node already seen, so each node is pushed once and
                // cycles end.
                if (next != null && visited.add(next)) stack.add(next)
            }
        }
        return false
    }
}
