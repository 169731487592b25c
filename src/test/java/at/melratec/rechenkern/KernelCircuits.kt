/*
 * Builds test circuits by writing a one-template catalogue as JSON and decoding it with
 * WorkbenchTemplateCatalog, so test documents go through the same decoding and instantiation as
 * real templates. Parts are placed in a row in list order, and wires name pins by part key. Tests
 * then look parts up by label.
 */
package at.melratec.rechenkern

/**
 * Test helper: a one-template catalogue in the template JSON format. Each part is "key:kind" with
 * optional parameter overrides on the kind's registry defaults; each wire is "A.p0-B.p1".
 */
fun templateJSON(parts: List<Pair<String, Map<String, Any>>>, wires: List<String>, id: String = "test"): String {
    // Parts are placed at x = 120 × index, y = 0; overrides win over defaults because the
    // right-hand map of + replaces equal keys.
    val partJSON = parts.mapIndexed { index, (name, overrides) ->
        val (key, kind) = name.split(":")
        val type = WBKind.valueOf(kind)
        mapOf("key" to key, "model" to type.model, "position" to mapOf("x" to 120 * index, "y" to 0),
            "quarterTurns" to 0, "parameters" to type.defaults + overrides)
    }
    val wireJSON = wires.map { wire ->
        val (a, b) = wire.split("-").map { it.split(".") }
        mapOf("a" to mapOf("part" to a[0], "pin" to a[1]), "b" to mapOf("part" to b[0], "pin" to b[1]), "via" to emptyList<Any>())
    }
    val template = mapOf("id" to id, "version" to 1, "title" to "Testschaltung", "summary" to "", "instructions" to "",
        "category" to "test", "parts" to partJSON, "junctions" to emptyList<Any>(), "wires" to wireJSON)
    return WorkbenchJSON.gson.toJson(mapOf("schemaVersion" to 1, "templates" to listOf(template)))
}

fun circuit(parts: List<Pair<String, Map<String, Any>>>, wires: List<String>): WorkbenchDocument =
    WorkbenchTemplateCatalog.decode(templateJSON(parts, wires).toByteArray()).instantiate("test")

/**
 * single throws when the label is missing or appears twice.
 */
fun WorkbenchDocument.labelled(label: String): WBPart = parts.single { it.label == label }
