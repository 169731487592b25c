/*
 * Reads, parses and validates an imported workshop document, then turns it into a new local
 * document. The read method loads at most MAX_BYTES from a stream. The parse method builds a
 * strict, duplicate-free JSON object tree from those bytes. The prepare method then branches on
 * schemaVersion: schema 1 is passed to WorkshopLegacyImport.migrate, while schema 2 is checked
 * field by field by validateCurrent and then decoded by WorkshopDocumentCodec. The small helper
 * getters throw WorkshopTransferError at the first mismatch, so validation stops at the first
 * fault it meets. Every accepted document gets an import receipt, a fresh random id and revision
 * 1.
 */
package at.melratec.pro

import at.melratec.rechenkern.WorkbenchDocument
import at.melratec.rechenkern.WorkshopScope
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.Strictness
import com.google.gson.internal.LazilyParsedNumber
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.StringReader
import java.math.BigDecimal
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.UUID
import kotlin.text.Charsets

object WorkshopTransfer {
    /**
     * Size cap shared by read and parse.
     */
    const val MAX_BYTES = 8 * 1024 * 1024
    /**
     * Equals 2^64 − 1 and is the upper bound for revision numbers.
     */
    val unsignedMax: BigInteger = BigInteger("18446744073709551615")

    /**
     * Each read asks for at most MAX_BYTES + 1 − size bytes, so the buffer can reach MAX_BYTES + 1
     * but no more. That ends the loop with tooLarge. A stream of exactly MAX_BYTES bytes loops
     * once more, asks for 1 byte, gets −1 and is returned whole.
     */
    fun read(input: InputStream): ByteArray {
        val buf = ByteArrayOutputStream()
        val chunk = ByteArray(65_536)
        while (buf.size() <= MAX_BYTES) {
            val count = input.read(chunk, 0, minOf(chunk.size, MAX_BYTES + 1 - buf.size()))
            if (count < 0) return buf.toByteArray()
            // The requested length is always at least 1 here. For a zero result, the blocking
            // single-byte read() is used so the loop cannot spin on repeated empty reads.
            if (count == 0) {
                val byte = input.read()
                if (byte < 0) return buf.toByteArray()
                buf.write(byte)
            }
            else buf.write(chunk, 0, count)
        }
        throw WorkshopTransferError("tooLarge")
    }

    fun parse(bytes: ByteArray): JsonObject {
        // Repeats read's cap for callers that pass bytes directly.
        if (bytes.size > MAX_BYTES) throw WorkshopTransferError("tooLarge")
        return try {
            // REPORT makes malformed UTF-8 throw instead of being replaced, and the generic catch
            // below turns that into invalidJSON.
            val text = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
            // STRICT rejects lenient syntax such as comments, single quotes or unquoted names.
            val reader = JsonReader(StringReader(text)).apply { strictness = Strictness.STRICT }
            // A one-element array acts as a mutable counter shared by all recursive parseValue
            // calls.
            val count = intArrayOf(0)
            val value = parseValue(count, reader, 0)
            // Rejects trailing content after the first value, and any top-level value that is not
            // an object.
            if (reader.peek() != JsonToken.END_DOCUMENT || !value.isJsonObject) {
                throw WorkshopTransferError("invalidJSON")
            }
            value.asJsonObject
        } catch (error: WorkshopTransferError) {
            throw error
        } catch (_: Exception) {
            throw WorkshopTransferError("invalidJSON")
        }
    }

    // Limits nesting depth and total value count; rejects duplicate keys and infinite numbers.
    private fun parseValue(count: IntArray, reader: JsonReader, depth: Int): JsonElement {
        // Every value counts, containers included, so the cap covers the whole tree. Depths 0 to
        // 128 are allowed, which gives 129 levels.
        count[0] += 1
        if (depth > 128 || count[0] > 250_000) throw WorkshopTransferError("invalidJSON")
        return when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> JsonObject().also { jsonObject ->
                reader.beginObject()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    // Without this check, JsonObject.add would silently replace the earlier value
                    // for the same key.
                    if (jsonObject.has(name)) throw WorkshopTransferError("invalidJSON")
                    jsonObject.add(name, parseValue(count, reader, depth + 1))
                }
                reader.endObject()
            }
            JsonToken.BEGIN_ARRAY -> JsonArray().also { array ->
                reader.beginArray()
                while (reader.hasNext()) array.add(parseValue(count, reader, depth + 1))
                reader.endArray()
            }
            JsonToken.STRING -> JsonPrimitive(reader.nextString())
            JsonToken.NUMBER -> {
                // For a NUMBER token, nextString returns the literal as written, so
                // LazilyParsedNumber keeps every digit for later BigDecimal reads.
                val literal = reader.nextString()
                // For example, "1e400" overflows to infinity as a double and is rejected.
                if (literal.toDouble().isInfinite()) throw WorkshopTransferError("invalidJSON")
                JsonPrimitive(LazilyParsedNumber(literal))
            }
            JsonToken.BOOLEAN -> JsonPrimitive(reader.nextBoolean())
            JsonToken.NULL -> {
                reader.nextNull()
                JsonNull.INSTANCE
            }
            else -> throw WorkshopTransferError("invalidJSON")
        }
    }

    fun prepare(bytes: ByteArray): PreparedWorkshopImport {
        val json = parse(bytes)
        // schemaVersion must be an integral number in 0..Int.MAX_VALUE, so 2.0 passes. A missing,
        // fractional, string or negative value all map to missingSchema.
        val schema = try { integer(json.get("schemaVersion"), BigInteger.ZERO, BigInteger.valueOf(Int.MAX_VALUE.toLong())).toInt() } catch (_: Exception) {
            throw WorkshopTransferError("missingSchema")
        }
        // Lowercase hex SHA-256 of the raw bytes, computed before json is modified. It is passed
        // to the migration and stored in the receipt.
        val sourceHash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        var sourceID: String? = null
        var sourceRevision: String? = null
        val document: WorkbenchDocument = when (schema) {
            1 -> WorkshopLegacyImport.migrate(json, sourceHash)
            2 -> {
                validateCurrent(json)
                sourceID = text(json, "id")
                // The revision must lie in 1..2^64 − 1 and is kept as decimal text. A revision of
                // 0 raises invalidIdentity.
                sourceRevision = revision(json.get("revision")).toString()
                // The id must have the 8-4-4-4-12 hex layout, in either letter case.
                if (!Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}").matches(sourceID)) {
                    throw WorkshopTransferError("invalidIdentity")
                }
                // The JSON handed to the codec always carries revision 1, so the source revision
                // survives only in the receipt.
                json.addProperty("revision", 1)
                try { WorkshopDocumentCodec.decode(json.toString().toByteArray(Charsets.UTF_8)) }
                catch (error: Exception) { throw WorkshopTransferError("invalidDocument", error.message ?: "Bitte Bauteile und Verbindungen pr\u00fcfen.") }
            }
            else -> throw WorkshopTransferError("unsupportedSchema", schema.toString())
        }
        // Runs after both branches, so migrated legacy documents are checked as well.
        if (WorkshopScope.containsHiddenModels(document)) throw WorkshopTransferError("hiddenImport")
        val receipt = mutableMapOf<String, Any?>(
            "sourceHash" to sourceHash,
            "sourceSchema" to schema.toDouble(),
        )
        // Only schema 2 has a source id and revision to record.
        if (schema == 2) {
            receipt["sourceID"] = sourceID
            receipt["sourceRevision"] = sourceRevision
        }
        // An existing receipt is nested as previousReceipt, so repeated imports form a chain.
        document.extensions["emp.importReceipt"]?.let { receipt["previousReceipt"] = it }
        // Builds a new map instead of changing the current one.
        document.extensions = document.extensions + ("emp.importReceipt" to receipt)
        document.id = UUID.randomUUID().toString()
        document.revision = 1L
        // The encoded result is unused. Any exception from encoding leaves prepare, so a document
        // that cannot be encoded is never returned.
        WorkshopDocumentCodec.encode(document)
        return PreparedWorkshopImport(document, schema, sourceHash)
    }

    /**
     * Reports only unexpected keys; missing ones are caught by the field getters. The
     * alphabetically first extra key is named with its path, so "color" under "parts[0]." is
     * reported as "parts[0].color".
     */
    internal fun keys(o: JsonObject, allowed: String, path: String = "") {
        fun extra(jsonObject: JsonObject): String? = jsonObject.keySet().sorted().firstOrNull { it !in allowed.split(',') }
        extra(o)?.let { throw WorkshopTransferError("unsupportedField", path + it) }
    }

    internal fun obj(e: JsonElement?): JsonObject = e?.takeIf { it.isJsonObject }?.asJsonObject ?: throw WorkshopTransferError("invalidJSON")
    internal fun array(e: JsonElement?, max: Int): List<JsonElement> = e?.takeIf { it.isJsonArray }?.asJsonArray?.takeIf { it.size() <= max }?.toList() ?: throw WorkshopTransferError("invalidJSON")
    internal fun string(e: JsonElement?): String = e?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString ?: throw WorkshopTransferError("invalidJSON")
    internal fun flag(e: JsonElement?): Boolean = e?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean ?: throw WorkshopTransferError("invalidJSON")
    /**
     * Accepts any number with an integral value, so 3e2 gives 300 while 3.5 fails. The default
     * range is that of Int.
     */
    internal fun integer(e: JsonElement?, min: BigInteger = BigInteger.valueOf(Int.MIN_VALUE.toLong()), max: BigInteger = BigInteger.valueOf(Int.MAX_VALUE.toLong())): BigInteger {
        return try {
            require(e != null && e.isJsonPrimitive && e.asJsonPrimitive.isNumber)
            val result = e.asBigDecimal.toBigIntegerExact()
            require(result in min..max)
            result
        } catch (_: Exception) {
            throw WorkshopTransferError("invalidJSON")
        }
    }
    /**
     * Negative values or values above unsignedMax fail in integer with invalidJSON. Zero passes
     * that check but is rejected here as invalidIdentity.
     */
    internal fun revision(e: JsonElement?): BigInteger = integer(e, BigInteger.ZERO, unsignedMax).also {
        if (it.signum() == 0) throw WorkshopTransferError("invalidIdentity")
    }

    /**
     * Checks only shape and types, in a fixed order that decides which error is reported first.
     * origin may be absent or null, and inside it only sourceHash is required.
     */
    private fun validateCurrent(root: JsonObject) {
        keys(root, "schemaVersion,id,revision,title,registryVersion,parts,junctions,wires,netLabels,origin,extensions")
        listOf("id", "title", "registryVersion").forEach { string(root.get(it)) }
        revision(root.get("revision"))
        payload(obj(root.get("extensions")))
        (root.get("origin")?.takeIf { !it.isJsonNull }?.let(::obj))?.let { origin ->
            keys(origin, "documentID,revision,sourceHash,migration", "origin.")
            string(origin.get("sourceHash"))
            // documentID and migration are optional, but each must be a string when present and
            // non-null.
            for (field in listOf("documentID", "migration")) origin.get(field)?.takeIf { !it.isJsonNull }?.let(::string)
            origin.get("revision")?.takeIf { !it.isJsonNull }?.let { integer(it, BigInteger.ZERO, unsignedMax) }
        }
        // Item limits are 512 parts, 4096 junctions, 4096 wires and 16,384 net labels.
        array(root.get("parts"), 512).forEachIndexed { index, item ->
            obj(item).let { part ->
                keys(part, "id,model,label,position,quarterTurns,mirrored,parameters,pinIDs,extensions", "parts[$index].")
                listOf("id", "model", "label").forEach { string(part.get(it)) }
                validatePoint(part.get("position"), "parts[$index].position.")
                integer(part.get("quarterTurns"))
                flag(part.get("mirrored"))
                array(part.get("pinIDs"), 8192).forEach(::string)
                payload(obj(part.get("parameters")))
                payload(obj(part.get("extensions")))
            }
        }
        array(root.get("junctions"), 4096).forEachIndexed { index, item ->
            obj(item).let { junction ->
                keys(junction, "id,position", "junctions[$index].")
                string(junction.get("id"))
                validatePoint(junction.get("position"), "junctions[$index].position.")
            }
        }
        // Total number of wire points across all wires is capped.
        var total = 0
        array(root.get("wires"), 4096).forEachIndexed { index, item ->
            obj(item).let { wire ->
                keys(wire, "id,a,b,points,legacyBundle", "wires[$index].")
                string(wire.get("id"))
                validateEndpoint(wire.get("a"), "wires[$index].a.")
                validateEndpoint(wire.get("b"), "wires[$index].b.")
                val points = array(wire.get("points"), 65_536)
                // Two wires of 40,000 points each pass the per-wire limit, but their running total
                // of 80,000 fails.
                total += points.size
                if (total > 65_536) throw WorkshopTransferError("invalidJSON")
                points.forEachIndexed { pointIndex, point -> validatePoint(point, "wires[$index].points[$pointIndex].") }
                wire.get("legacyBundle")?.takeIf { !it.isJsonNull }?.let(::string)
            }
        }
        array(root.get("netLabels"), 16_384).forEachIndexed { index, item ->
            obj(item).let { label ->
                keys(label, "id,name,endpoint", "netLabels[$index].")
                string(label.get("id"))
                string(label.get("name"))
                validateEndpoint(label.get("endpoint"), "netLabels[$index].endpoint.")
            }
        }
    }

    /**
     * Both coordinates are required, must fall in the Int range, and no other keys are allowed.
     */
    private fun validatePoint(value: JsonElement?, path: String) {
        obj(value).let {
            keys(it, "x,y", path)
            integer(it.get("x"))
            integer(it.get("y"))
        }
    }

    // An endpoint holds exactly one of "pin" or "junction".
    private fun validateEndpoint(value: JsonElement?, path: String) {
        obj(value).let { endpoint ->
            keys(endpoint, "pin,junction", path)
            // keys permits both names, so this size check rejects an endpoint with both of them or
            // with neither. An object of size 1 that lacks "pin" can only hold "junction".
            if (endpoint.size() != 1) throw WorkshopTransferError("invalidJSON")
            if (endpoint.has("pin")) {
                val pin = obj(endpoint.get("pin"))
                keys(pin, "part,pin", path + "pin.")
                string(pin.get("part"))
                string(pin.get("pin"))
            } else {
                val junction = obj(endpoint.get("junction"))
                // The junction reference holds its id under the key "_0".
                keys(junction, "_0", path + "junction.")
                string(junction.get("_0"))
            }
        }
    }

    // Rejects numbers that do not survive the round trip through the document's number precision.
    private fun payload(value: JsonElement) {
        when {
            value.isJsonObject -> value.asJsonObject.entrySet().forEach { payload(it.value) }
            value.isJsonArray -> value.asJsonArray.forEach(::payload)
            value.isJsonPrimitive && value.asJsonPrimitive.isNumber -> {
                // The exact decimal of the source literal is compared with the value
                // WorkshopJSONPrecision.number returns for its double. Any exception during that
                // comparison also counts as inexact. Strings, booleans and nulls pass unchecked.
                val number = value.asDouble
                if (!number.isFinite() || runCatching { value.asBigDecimal.compareTo(BigDecimal(WorkshopJSONPrecision.number(number))) != 0 }.getOrDefault(true)) {
                    throw WorkshopTransferError("inexactNumber")
                }
            }
        }
    }
}
