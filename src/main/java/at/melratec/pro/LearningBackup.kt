/*
 * Wraps a learner's progress, its creation time and a catalog version into a JSON backup capped at
 * 5 MiB, and reads such backups back. One layout is encoded, decoded and counted by
 * IphoneBackupFormat, while a second, Android layout is written and read here with Gson. Each
 * encode and decode path calls validate. preview also checks the stored progress against a Catalog
 * before it reports counts. Failures are thrown as LearningBackupException carrying a BackupError.
 */
package at.melratec.pro

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.time.Instant

data class LearningBackup(val createdAt: Instant, val catalogVersion: String, val state: LearningProgress) {
    fun validate() {
        // Creation time must lie between the epoch and 2100-01-01T00:00:00Z.
        if (createdAt.epochSecond !in 0..4_102_444_800L || !IphoneBackupFormat.validVersion(catalogVersion)) invalid()
    }

    /**
     * The cap of 5,242,880 bytes is tested on the finished bytes, so an oversized backup is built
     * in full before it is rejected.
     */
    fun encoded(catalog: Catalog): ByteArray {
        validate()
        val encoded = IphoneBackupFormat.encode(this, catalog)
        if (encoded.size > MAXIMUM_BYTES) throw LearningBackupException(BackupError.TOO_LARGE)
        return encoded
    }

    internal fun encodedAndroid(): ByteArray {
        validate()
        val json = JsonObject().apply {
            addProperty("format", ANDROID_FORMAT)
            addProperty("version", VERSION)
            addProperty("createdAt", createdAt.toString())
            addProperty("catalogVersion", catalogVersion)
            add("state", Gson().toJsonTree(state))
        }
        // With HTML escaping off, characters such as < and = stay literal in the output;
        // pretty-printing whitespace counts toward the size cap.
        val encoded = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(json).toByteArray(Charsets.UTF_8)
        if (encoded.size > MAXIMUM_BYTES) throw LearningBackupException(BackupError.TOO_LARGE)
        return encoded
    }

    /**
     * Throws INVALID at the first entry that contradicts the catalog. Entries keyed to a topic
     * absent from the catalog are skipped, not rejected.
     */
    fun preview(catalog: Catalog): BackupPreview {
        validate()
        val topics = catalog.topics.associateBy { it.key }
        state.readUnits.forEach { (key, identifiers) -> topics[key]?.let { if (!(it.readings.map(ReadingUnit::id).toSet() + it.summaryID).containsAll(identifiers)) invalid() } }
        // A topic with 3 blocks accepts positions 0 to 2.
        state.positions.forEach { (key, position) -> topics[key]?.let { if (position.index !in it.blocks.indices) invalid() } }
        // Each entry must have the form topic/question: t/q passes when topic t lists question q,
        // while t/q/x and t/ fail. For an unknown topic the lookup yields null, which is not
        // false, so the entry passes.
        state.correctQuestions.forEach { value -> val parts = value.split('/'); if (parts.size != 2 || parts.any(String::isEmpty) || catalog.byID[parts[0]]?.allQuestions?.any { it.id == parts[1] } == false) invalid() }
        val resolver = TrainingCatalog(catalog)
        val revisions = catalog.topics.map(Topic::revision).toSet()
        // Only records whose signature equals a current topic revision must resolve; records from
        // other revisions stay unchecked.
        state.training?.records?.values.orEmpty().forEach { record ->
            if (record.question.signature in revisions && resolver.resolve(record.question) == null) invalid()
        }
        // Any exception while counting becomes INVALID. The counts reach BackupPreview in index
        // order 0, 1, 2, 5, 3, 4.
        val counts = runCatching { IphoneBackupFormat.counts(state, catalog) }.getOrElse { invalid() }
        return BackupPreview(this, counts[0], counts[1], counts[2], counts[5], counts[3], counts[4])
    }

    companion object {
        const val FORMAT = "melratec-learning-backup"
        const val VERSION = 1
        const val MAXIMUM_BYTES = 5 * 1024 * 1024
        const val ANDROID_FORMAT = "melratec-android-learning-backup"

        fun decode(bytes: ByteArray, catalog: Catalog): LearningBackup {
            // Size is checked before the bytes are decoded to text. A document that fails to parse
            // or is not an object is INVALID here, whereas decodeAndroid(bytes) reports
            // WRONG_FORMAT for the same input.
            if (bytes.size > MAXIMUM_BYTES) throw LearningBackupException(BackupError.TOO_LARGE)
            val element = runCatching { JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject }.getOrElse { throw LearningBackupException(BackupError.INVALID) }
            val format = (element["format"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.asString
            // The version must be a JSON number whose text reads as an Int, so 1.5 or a quoted 1
            // yields null and then INVALID.
            val version = (element["version"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isNumber)?.asString?.toIntOrNull()
            if (format == null || version == null) throw LearningBackupException(BackupError.INVALID)
            // The Android tag is tested before versions are compared because decodeAndroid grades
            // versions itself. For the other layout, any version other than VERSION, even 0,
            // reports NEWER_VERSION.
            if (format == ANDROID_FORMAT) return decodeAndroid(element)
            if (format != FORMAT) throw LearningBackupException(BackupError.WRONG_FORMAT)
            if (version != VERSION) throw LearningBackupException(BackupError.NEWER_VERSION)
            return IphoneBackupFormat.decode(element, catalog).apply(LearningBackup::validate)
        }

        internal fun decodeAndroid(bytes: ByteArray): LearningBackup {
            if (bytes.size > MAXIMUM_BYTES) throw LearningBackupException(BackupError.TOO_LARGE)
            val json = runCatching { JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject }.getOrElse { throw LearningBackupException(BackupError.WRONG_FORMAT) }
            if (json["format"]?.takeIf { it.isJsonPrimitive }?.asString != ANDROID_FORMAT) throw LearningBackupException(BackupError.WRONG_FORMAT)
            return decodeAndroid(json)
        }

        private fun decodeAndroid(json: JsonObject): LearningBackup {
            val version = runCatching { json["version"].asInt }.getOrElse { throw LearningBackupException(BackupError.INVALID) }
            // Version 2 gives NEWER_VERSION and version 0 gives INVALID; a missing or non-numeric
            // version has already failed above as INVALID.
            if (version != VERSION) throw LearningBackupException(if (version > VERSION) BackupError.NEWER_VERSION else BackupError.INVALID)
            return runCatching {
                LearningBackup(
                    createdAt = Instant.parse(json.text("createdAt")),
                    catalogVersion = json.text("catalogVersion"),
                    state = ProgressFile.parse(json.objectOrNull("state") ?: error("Required value was null.")),
                )
            }.getOrElse { throw LearningBackupException(BackupError.INVALID) }.apply(LearningBackup::validate)
        }
    }
}

private fun invalid(): Nothing = throw LearningBackupException(BackupError.INVALID)
