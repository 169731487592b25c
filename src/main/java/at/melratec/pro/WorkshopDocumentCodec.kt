/*
 * Turns workbench documents into size-limited JSON bytes and back. Encoding serializes through the
 * shared Gson instance. It then overwrites each wire's a and b and each net label's endpoint with
 * an explicit pin or junction object before canonicalizing. Decoding checks the size first. It
 * then walks the parsed tree against a fixed key list for every nested object kind and hands the
 * text to WorkbenchJSON.document.
 */
package at.melratec.pro

import at.melratec.rechenkern.WBEndpoint
import at.melratec.rechenkern.WorkbenchDocument
import at.melratec.rechenkern.WorkbenchJSON
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** Encodes and decodes workbench documents, rejecting fields that are not part of the known schema. */
object WorkshopDocumentCodec {
    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes. It is checked against the encoded output and against raw
     * input before parsing.
     */
    const val MAX_BYTES = 8 * 1024 * 1024
    fun encode(doc: WorkbenchDocument): ByteArray {
        doc.validate()
        val root = WorkbenchJSON.gson.toJsonTree(doc).asJsonObject
        // Relies on Gson writing list elements in list order, so index i of the JSON wires array
        // is doc.wires[i].
        doc.wires.forEachIndexed { index, wire ->
            val item = root["wires"].asJsonArray[index].asJsonObject
            item.add("a", endpoint(wire.a)); item.add("b", endpoint(wire.b))
        }
        doc.netLabels.forEachIndexed { index, label -> root["netLabels"].asJsonArray[index].asJsonObject.add("endpoint", endpoint(label.endpoint)) }
        // The limit applies after canonicalization, to the UTF-8 bytes actually returned.
        return WorkbenchJSON.gson.toJson(WorkshopJSONPrecision.canonicalize(root)).toByteArray().also { require(it.size <= MAX_BYTES) }
    }
    fun decode(bytes: ByteArray): WorkbenchDocument {
        require(bytes.size <= MAX_BYTES)
        // The size check runs before this parse, so oversized input never builds a tree. The bytes
        // are decoded as UTF-8.
        val root = JsonParser.parseString(String(bytes)).asJsonObject
        val allowed = setOf("schemaVersion", "id", "revision", "title", "registryVersion", "parts", "junctions", "wires", "netLabels", "origin", "extensions")
        if (root.keySet().any { it !in allowed }) throw IllegalArgumentException("Unbekannte Dokumentfelder bleiben geschützt")
        // origin may be absent or null because rejectUnknown lets null through. parts, junctions,
        // wires and netLabels must be present as arrays, or asJsonArray fails.
        root["origin"].rejectUnknown("documentID,revision,sourceHash,migration")
        root["parts"].asJsonArray.forEach { it.rejectUnknown("id,model,label,position,quarterTurns,mirrored,parameters,pinIDs,extensions"); it.asJsonObject["position"].point() }
        root["junctions"].asJsonArray.forEach { it.rejectUnknown("id,position"); it.asJsonObject["position"].point() }
        root["wires"].asJsonArray.forEach { wire -> wire.rejectUnknown("id,a,b,points,legacyBundle"); wire.asJsonObject.let { it["a"].endpoint(); it["b"].endpoint(); it["points"].asJsonArray.forEach { point -> point.point() } } }
        root["netLabels"].asJsonArray.forEach { it.rejectUnknown("id,name,endpoint"); it.asJsonObject["endpoint"].endpoint() }
        // The limit counts code points, so a title of 120 emoji (240 chars) still passes.
        return WorkbenchJSON.document(root.toString()).also { require(it.title.codePointCount(0, it.title.length) <= 120) }
    }
    // Null elements are accepted; anything else must be an object whose keys are all listed in the comma-separated value.
    private fun JsonElement?.rejectUnknown(value: String) { if (this != null && !isJsonNull) { require(isJsonObject && asJsonObject.keySet().all { it in value.split(',') }) { "Unbekannte Dokumentfelder bleiben geschützt" } } }
    private fun JsonElement?.point() = rejectUnknown("x,y")
    /**
     * An endpoint must have exactly one key, so it is either {"pin":{...}} or {"junction":{...}},
     * never both. A JSON null endpoint passes rejectUnknown but then fails on asJsonObject.
     */
    private fun JsonElement.endpoint() { rejectUnknown("pin,junction"); asJsonObject.let { require(it.size() == 1); it["pin"].rejectUnknown("part,pin"); it["junction"].rejectUnknown("_0") } }
    /**
     * Writes {"junction":{"_0":j}} when value.junction is set, and otherwise the pin form with
     * part and pin. This is exactly the shape that endpoint() accepts on decode.
     */
    private fun endpoint(value: WBEndpoint): JsonObject = JsonObject().also {
        value.junction?.let { j -> it.add("junction", JsonObject().apply { addProperty("_0", j) }) }
            ?: it.add("pin", JsonObject().apply { addProperty("part", value.part); addProperty("pin", value.pin) })
    }
}
