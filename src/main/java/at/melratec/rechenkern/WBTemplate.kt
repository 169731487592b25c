/*
 * Turns a template, whose parts, junctions and wires refer to each other by template-local keys,
 * into a new WorkbenchDocument. instantiate first creates the parts and then the junctions,
 * recording each key's newly assigned id, and then resolves every wire endpoint through those key
 * maps. The document is validated before any wire is added and again at the end.
 */
package at.melratec.rechenkern

data class WBTemplate(
    val id: String,
    val version: Int,
    val title: String,
    val summary: String,
    val instructions: String,
    val category: String,
    val parts: List<Part>,
    val junctions: List<Junction>,
    val wires: List<Wire>
) {
    data class Part(val key: String, val model: String, val position: WBPoint, val quarterTurns: Int, val parameters: Map<String, Any>)
    data class Junction(val key: String, val position: WBPoint)
    data class Endpoint(val part: String?, val pin: String?, val junction: String?) {
        /**
         * An endpoint must be either a part with a pin and no junction, or a junction alone, and
         * its key must already be mapped; anything else raises invalidEndpoint.
         */
        fun resolve(parts: Map<String, String>, junctions: Map<String, String>): WBEndpoint = when {
            part != null && pin != null && junction == null && parts[part] != null -> WBEndpoint.pin(parts.getValue(part), pin)
            junction != null && this.part == null && pin == null && junctions[junction] != null -> WBEndpoint.junction(junctions.getValue(junction))
            else -> throw WBError("invalidEndpoint")
        }
    }

    data class Wire(val a: Endpoint, val b: Endpoint, val via: List<WBPoint>)

    fun instantiate(): WorkbenchDocument {
        val document = WorkbenchDocument(title = title)
        val partKeys = mutableMapOf<String, String>()
        val junctionKeys = mutableMapOf<String, String>()
        for (source in parts) {
            wbCheck(source.key.isNotEmpty() && source.key !in partKeys, "duplicateID")
            // An unregistered model fails with the model name attached.
            val kind = WorkbenchModelRegistry.kind(source.model) ?: throw WBError("unknownModel", source.model)
            // The pin IDs come from the registered kind, not from the template.
            val part = WBPart(model = source.model, label = source.key, position = source.position.copy(), quarterTurns = source.quarterTurns, parameters = source.parameters.toMap(), pinIDs = kind.pinIDs)
            partKeys[source.key] = part.id
            document.parts.add(part)
        }
        for (source in junctions) {
            // Junction keys are checked only against other junctions, so a junction may share a
            // key with a part.
            wbCheck(source.key.isNotEmpty() && source.key !in junctionKeys, "duplicateID")
            val junction = WBJunction(position = source.position.copy())
            junctionKeys[source.key] = junction.id
            document.junctions.add(junction)
        }
        document.validate()
        for (source in wires) {
            val start = source.a.resolve(partKeys, junctionKeys)
            val end = source.b.resolve(partKeys, junctionKeys)
            val startPoint = document.point(start)
            val endPoint = document.point(end)
            // With no via points the route is built orthogonally; otherwise the via points are
            // kept verbatim between the two endpoint positions.
            val points = if (source.via.isEmpty()) WorkbenchGeometry.orthogonal(startPoint, endPoint) else listOf(startPoint) + source.via + listOf(endPoint)
            document.wires.add(WBWire(a = start, b = end, points = points))
        }
        /**
         * The version is stored as a Double, so 3 becomes 3.0.
         */
        document.extensions = mapOf("template" to mapOf("id" to id, "version" to version.toDouble()))
        document.validate()
        return document
    }
}
