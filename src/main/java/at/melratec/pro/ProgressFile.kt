/*
 * Reads and writes the learner's saved progress as a JSON file. load returns a fresh
 * LearningProgress when the file is absent, refuses files over 2,000,000 bytes, and hands the JSON
 * object to parse. parse checks each field against fixed limits and throws
 * IllegalArgumentException on anything it does not accept. save serializes the whole progress with
 * Gson and passes the bytes to writeAtomically, which writes a sibling temporary file, syncs it to
 * disk and then moves it over the target.
 */
package at.melratec.pro

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class ProgressFile(internal val file: File) {
    fun load(): LearningProgress {
        if (!file.exists()) return LearningProgress()
        require(file.length() <= 2_000_000) { "Lernstand zu groß" }
        // asJsonObject throws if the top level is an array or a primitive, so only a JSON object
        // reaches parse.
        val json = JsonParser.parseString(file.readText()).asJsonObject
        return parse(json)
    }

    fun save(progress: LearningProgress) {
        val bytes = Gson().toJson(progress).toByteArray(Charsets.UTF_8)
        writeAtomically(file, bytes)
    }

    companion object {
        fun parse(json: JsonObject): LearningProgress {
            // Only schema 1 is accepted, and any other number fails here before the remaining
            // fields are read.
            require(json["schema"].asInt == 1) { "Unbekannter Lernstand" }
            val readUnits = requireNotNull(objectOrNull(json, "readUnits"))
                .entrySet().associate { it.key to it.value.asJsonArray.map { value -> value.asString }.toSet() }
            val positions = requireNotNull(objectOrNull(json, "positions"))
                .entrySet().associate { entry ->
                    val item = entry.value.asJsonObject
                    val index = item["index"].asInt
                    val characterOffset = item["offset"].asInt
                    // An index must lie in 0..9,999 and an offset must be zero or negative down to
                    // -100,000, so an offset of -250 passes and an offset of 5 rejects the whole
                    // file.
                    require(index in 0..9_999 && characterOffset in -100_000..0)
                    entry.key to ReadingPosition(index, characterOffset)
                }
            val correctQuestions = json.strings("correctQuestions").toSet()
            // correctQuestions must be present, and each of these three collections is capped at
            // 10,000 entries.
            require(json.has("correctQuestions") && readUnits.size <= 10_000 && positions.size <= 10_000 && correctQuestions.size <= 10_000)
            val completedExercises = if (json.has("completedExercises")) {
                json.strings("completedExercises").toSet()
            } else {
                emptySet()
            }
            require(completedExercises.size <= 10_000)
            // Each exercise id must be 1 to 80 letters, digits, underscores or hyphens, so an
            // empty id or an 81-character id fails the load.
            require(completedExercises.all { it.matches(Regex("[A-Za-z0-9_-]{1,80}")) })
            // A missing or JSON-null hasOnboarded counts as true.
            val hasOnboarded = json["hasOnboarded"]?.takeUnless { it.isJsonNull }?.asBoolean ?: true
            val profileJson = objectOrNull(json, "profile")
            val profile = profileJson?.let {
                LearnerProfile(it.text("country"), it.text("level"), it.text("field"))
            } ?: LearnerProfile()
            require(profile.valid()) { "Unbekanntes Lernprofil" }
            val training = objectOrNull(json, "training")?.let { LearningTraining.parse(it) }
            return LearningProgress(
                schema = 1,
                readUnits = readUnits,
                positions = positions,
                correctQuestions = correctQuestions,
                lastTopicID = json.text("lastTopicID").ifEmpty { null },
                completedExercises = completedExercises,
                hasOnboarded = hasOnboarded,
                profile = profile,
                training = training,
                iphone = objectOrNull(json, "iphone"),
            )
        }

        fun writeAtomically(file: File, bytes: ByteArray) {
            file.parentFile?.mkdirs()
            val temporary = File(file.parentFile, "${file.name}.tmp")
            temporary.outputStream().use {
                it.write(bytes)
                // Syncing before the move means the renamed file already holds all its bytes on
                // disk.
                it.fd.sync()
            }
            try {
                Files.move(
                    temporary.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (e: AtomicMoveNotSupportedException) {
                // The file system cannot move atomically; replace the file plainly.
                Files.move(
                    temporary.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        }
    }
}
