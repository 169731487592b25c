/*
 * Converts learning progress between the Android model and a JSON backup format for the iPhone
 * app, in both directions. Export runs encode, then state, which merges the current
 * LearningProgress into a deep copy of the iPhone JSON kept in p.iphone, so fields the Android
 * side does not model survive; pretty then writes the result with sorted keys. Import runs decode,
 * then validate for structure and limits, then preview for consistency with the catalog, then
 * android, which rebuilds LearningProgress and keeps in p.iphone only what a fresh state call
 * would not reproduce. Every failed rule throws the private Invalid, which decode turns into
 * BackupError.INVALID.
 */
package at.melratec.pro

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.internal.LazilyParsedNumber
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64

/** Codec und Übertragungslogik für das plattformübergreifende Lernfortschritts-Backup. */
object IphoneBackupFormat {
    /** Fachliche Prüffehler werden einheitlich als ungültige Datei ausgegeben. */
    private class Invalid : Exception()

    /**
     * Used by all parsing helpers; throwing instead of returning false lets one failed rule abort
     * the whole import from any nesting depth.
     */
    private fun check(condition: Boolean) { if (!condition) throw Invalid() }

    /**
     * Written to the root "format" key by encode; decode does not read it back.
     */
    const val FORMAT = "melratec-learning-backup"

    // ─── Normative Vorgaben ─────────────────────────────────────────────────

    private val contentVersion = Regex("")
    /**
     * validVersion accepts everything validID accepts, plus whatever contentVersion matches.
     */
    fun validID(value: String): Boolean = contentID.matches(value)
    fun validVersion(value: String): Boolean = contentID.matches(value) || contentVersion.matches(value)

    // ─── JSON-Hilfen ────────────────────────────────────────────────────────

    private fun JsonElement?.present(): JsonElement? = this?.takeUnless { it.isJsonNull }

    /**
     * Accepts only JSON strings; a number, boolean, null or missing element raises Invalid instead
     * of being coerced the way Gson's asString would.
     */
    private fun JsonElement?.str(): String = (this as? JsonPrimitive)?.takeIf { it.isString }?.asString ?: throw Invalid()

    private fun JsonElement?.bool(): Boolean = (this as? JsonPrimitive)?.takeIf { it.isBoolean }?.asBoolean ?: throw Invalid()

    /**
     * Builds the BigDecimal from the literal's text, so a value such as 0.1 stays exact instead of
     * passing through a double.
     */
    private fun JsonElement?.decimal(): BigDecimal = (this as? JsonPrimitive)?.takeIf { it.isNumber }?.let { BigDecimal(it.asString) } ?: throw Invalid()

    /**
     * longValueExact accepts 5 or 5.0 but rejects 5.5 and anything outside the Long range; its
     * ArithmeticException is rethrown as Invalid.
     */
    private fun JsonElement?.long(): Long = try { decimal().longValueExact() } catch (_: ArithmeticException) { throw Invalid() }

    /**
     * Narrows via long(), so 3.0 becomes 3, while 2147483648 fails the Int range check.
     */
    private fun JsonElement?.int(): Int { val value = long(); if (value !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) throw Invalid(); return value.toInt() }

    private fun JsonElement?.obj(): JsonObject = this as? JsonObject ?: throw Invalid()

    /**
     * Every element must be a JSON string; duplicates collapse in the returned set, so ["a","a"]
     * yields one entry.
     */
    private fun JsonElement?.strings(): Set<String> {
        val array = this as? JsonArray ?: throw Invalid()
        return array.map { it.str() }.toSet()
    }

    /**
     * A missing key and an explicit JSON null both yield null, so optional fields can be skipped
     * with ?.let.
     */
    private fun JsonObject.opt(k: String): JsonElement? = get(k).present()

    /**
     * Throws Invalid when the key is missing or does not hold an object.
     */
    private fun JsonObject.entries(k: String): Set<Map.Entry<String, JsonElement>> = get(k).obj().entrySet()

    /** Liest Sekunden seit dem Referenzdatum und liefert Unix-Millisekunden. */
    private fun JsonElement?.isoDate(): Long {
        // Example: 1.5 seconds becomes 1500 ms plus REFERENCE_MILLIS. The range check adds the
        // 978,307,200-second offset and requires the resulting Unix seconds to lie between 0 and
        // 4,102,444,800 inclusive, which keeps the later multiplication far from Long overflow.
        // Fractional milliseconds round half-even, so 0.0005 s gives 0 ms and 0.0015 s gives 2 ms.
        val seconds = decimal()
        val reference = BigDecimal(978_307_200L)
        val shifted = seconds.add(reference)
        check(shifted >= BigDecimal.ZERO && shifted <= BigDecimal(4_102_444_800L))
        val milliseconds = seconds.movePointRight(3).setScale(0, RoundingMode.HALF_EVEN).longValueExact()
        return milliseconds + REFERENCE_MILLIS
    }

    /** Referenzdatum 2001-01-01 in Unix-Millisekunden. */
    private val REFERENCE_MILLIS = 978_307_200_000L

    /** Sekunden seit dem Referenzdatum als exakte Dezimalzahl, ohne Binärfließkommafehler. */
    fun date(millis: Long): JsonPrimitive {
        // Example: REFERENCE_MILLIS + 1500 gives 1.500, which is stripped to "1.5"; 250 ms before
        // the reference gives "-0.25". toPlainString avoids exponent forms such as 1E+3.
        var seconds = BigDecimal.valueOf(millis - REFERENCE_MILLIS, 3).stripTrailingZeros().toPlainString()
        // Maps a zero that is still rendered with its scale to a plain "0".
        if (seconds == "0.000") seconds = "0"
        // Wrapping the text in LazilyParsedNumber makes pretty print exactly these digits, because
        // write emits non-string primitives through toString.
        return JsonPrimitive(LazilyParsedNumber(seconds))
    }

    /**
     * Sorting makes arrays independent of set iteration order, so repeated exports of the same
     * data produce identical bytes.
     */
    private fun array(values: Iterable<String>) = JsonArray().apply { values.sorted().forEach { add(it) } }

    // ─── Export ─────────────────────────────────────────────────────────────

    fun encode(backup: LearningBackup, catalog: Catalog): ByteArray {
        // Insertion order is irrelevant here, because pretty re-sorts the keys.
        val root = JsonObject().apply {
            addProperty("catalogVersion", backup.catalogVersion)
            add("createdAt", date(backup.createdAt.toEpochMilli()))
            addProperty("format", FORMAT)
            add("state", state(backup.state, catalog))
            addProperty("version", 1)
        }
        // pretty ends the text with a newline; the bytes are UTF-8.
        return pretty(root).toByteArray(Charsets.UTF_8)
    }

    /** Konservative iPhone-Projektion ohne destruktiven Verlust unbekannter Felder. */
    fun state(p: LearningProgress, catalog: Catalog): JsonObject {
        val m = IphoneMapping(catalog)
        // p.iphone holds the iPhone JSON retained by the last import; without it the export starts
        // from empty maps.
        val source = p.iphone ?: JsonObject()
        // The deep copies keep this method from mutating p.iphone, since records, positions and
        // lastUnits are edited in place below; sessions is only read here and is deep-copied when
        // written.
        val records = JsonObject().also { out ->
            source.objectOrNull("records")?.entrySet()?.forEach { (k, v) -> out.add(k, v.deepCopy()) }
        }
        val positions = JsonObject().also { out ->
            source.objectOrNull("readingPositions")?.entrySet()?.forEach { (k, v) -> out.add(k, v.deepCopy()) }
        }
        val lastUnits = JsonObject().also { out ->
            source.objectOrNull("lastReadingUnitIDs")?.entrySet()?.forEach { (k, v) -> out.add(k, v.deepCopy()) }
        }
        val sessions = source.objectOrNull("sessions") ?: JsonObject()
        // Bestandene Fragen aus Records ohne bekanntes Topic, gruppiert nach topicID.
        val passed = records.entrySet().filter { it.key !in m.topicBySignature }
            .groupBy { it.value.asJsonObject.text("topicID") }
            .mapValues { it.value.flatMap { entry -> entry.value.asJsonObject.strings("passedUnitIDs") }.toSet() }
        // passed, built just above, groups passed question IDs by topicID for records whose
        // signature the catalog does not know. Each catalog topic's record is then rebuilt from
        // the Android state, reusing the old record's title, legacy visited IDs and non-question
        // passed IDs.
        for (topic in catalog.topics) {
            // getValue throws NoSuchElementException if the mapping has no signature for the
            // topic.
            val signature = m.signatureOf.getValue(topic.id)
            val existing = records.objectOrNull(signature)
            val reading = p.readUnits[topic.key] ?: emptySet()
            val questions = topic.allQuestions.map { it.id }.toSet()
            val localPassed = existing?.strings("passedUnitIDs")?.toSet() ?: emptySet()
            val legacyVisited = existing?.strings("visitedUnitIDs")?.toSet() ?: emptySet()
            // Example: "t/q1" is in p.correctQuestions, but an unknown-signature record for topic
            // t lists q1 as passed while the record under this signature does not, so q1 is left
            // out.
            val passedQuestions = questions.filter { question ->
                val key = "${topic.id}/$question"
                key in p.correctQuestions && (question !in (passed[topic.id] ?: emptySet()) || question in localPassed)
            }.toSet()
            val canonicalUnits = topic.readings.map { it.id }.toSet()
            // Gemeinsames Verzeichnis bleibt führend. Legacy-Summary ist weder
            // Lerneinheit noch Fortschrittsquelle.
            val visited = legacyVisited - canonicalUnits - topic.summaryID + reading + passedQuestions
            // A stored true stays true. Otherwise the topic is completed when it has readings, all
            // of them are visited, and either no record existed or the stored visited list lacks
            // part of the Android read set.
            val completed = (existing?.get("completed")?.asBoolean == true)
                || (canonicalUnits.isNotEmpty() && visited.containsAll(canonicalUnits)
                    && (existing == null || !legacyVisited.containsAll(reading)))
            val position = p.positions[topic.key]
            // An index outside topic.blocks yields no block, so no position or last unit is
            // written for this topic.
            val block = position?.let { topic.blocks.getOrNull(it.index) }
            val introduced = existing?.get("introduced")?.asBoolean == true || reading.isNotEmpty() ||
                passedQuestions.isNotEmpty() || block != null || sessions.has(signature)
            // A topic with no record and no activity of any kind gets no record at all.
            if (existing == null && !introduced) continue
            val target = JsonObject()
            target.addProperty("completed", completed)
            target.addProperty("introduced", introduced)
            // Non-question IDs from the old passed list are kept; question IDs are replaced by the
            // freshly computed set.
            target.add("passedUnitIDs", array(localPassed - questions + passedQuestions))
            target.addProperty("signature", signature)
            target.addProperty("title", existing?.text("title") ?: topic.title)
            target.addProperty("topicID", topic.id)
            target.addProperty("topicVersion", topic.version)
            target.add("visitedUnitIDs", array(visited))
            // Overwrites the copied record under the same signature.
            records.add(signature, target)
            if (block != null) {
                // The key joins signature and unit ID with '/', the form validate, preview and
                // android read; the value is the block index inside that unit.
                positions.addProperty("$signature/${block.unitID}", block.localIndex)
                lastUnits.addProperty(signature, block.unitID)
            }
        }
        // Unbekannte Android-Daten bleiben als eingeführte Fremdtopics erhalten.
        val knownKeys = catalog.topics.map { it.key }.toSet()
        // Read sets whose key is not a catalog topic key are exported as introduced, uncompleted
        // records if the key parses.
        for ((key, value) in p.readUnits) {
            if (key in knownKeys || value.isEmpty()) continue
            // Example: "a@2:xyz" gives topicID "a", version "2" and signature "xyz".
            val topicID = key.substringBefore('@')
            val version = key.substringAfter('@').substringBefore(':')
            val signature = key.substringAfterLast(':')
            // Records already present, whether copied or rebuilt above, take precedence, so a
            // foreign key never overwrites them.
            if (!validID(topicID) || !validVersion(version) || !signature.matches(hex64) || records.has(signature)) continue
            records.add(signature, JsonObject().apply {
                addProperty("completed", false)
                addProperty("introduced", true)
                add("passedUnitIDs", JsonArray())
                addProperty("signature", signature)
                addProperty("title", catalog.byID[topicID]?.title ?: topicID)
                addProperty("topicID", topicID)
                addProperty("topicVersion", version)
                // Only IDs that pass validID are listed, which matches the rule validate applies
                // on import.
                add("visitedUnitIDs", array(value.filter(::validID)))
            })
        }

        // Optional sections are written only when set or non-empty, while hasOnboarded, profile,
        // progress, schemaVersion and sessions are always present, as validate requires on import.
        return JsonObject().apply {
            if (p.completedExercises.isNotEmpty()) add("completedExercises", array(p.completedExercises))
            addProperty("hasOnboarded", p.hasOnboarded)
            source.opt("lastCompletion")?.let { add("lastCompletion", it.deepCopy()) }
            p.lastTopicID?.let { addProperty("lastLearningTopicID", it) }
            if (lastUnits.size() > 0) add("lastReadingUnitIDs", lastUnits)
            source.opt("legacyPilot")?.let { add("legacyPilot", it.deepCopy()) }
            add("profile", JsonObject().apply {
                addProperty("country", p.profile.country)
                addProperty("field", p.profile.field)
                addProperty("level", p.profile.level)
            })
            add("progress", JsonObject().apply {
                // Awards pass through unchanged from the stored JSON; an empty object is written
                // when none exist.
                add("awards", source.objectOrNull("awards")?.deepCopy() ?: JsonObject())
                add("records", records)
            })
            if (positions.size() > 0) add("readingPositions", positions)
            // decode accepts only schemaVersion 2.
            addProperty("schemaVersion", 2)
            add("sessions", sessions.deepCopy())
            p.training?.let { add("training", encode(it, m)) }
        }
    }

    // ─── Training ───────────────────────────────────────────────────────────

    private fun encode(question: TrainingQuestion) = JsonObject().apply {
        // These three fields are exactly what trainingQuestionOf reads back.
        addProperty("signature", question.signature)
        addProperty("topicID", question.topicID)
        addProperty("unitID", question.unitID)
    }

    /**
     * Records are keyed by, and sorted by, the iPhone question ID from m.iphone, so the order is
     * stable; android maps them back with m.android.
     */
    private fun encode(t: LearningTraining, m: IphoneMapping) = JsonObject().apply {
        add("records", JsonObject().also { out -> t.records.values.sortedBy { m.iphone(it.question).id }.forEach {
            val question = m.iphone(it.question)
            out.add(question.id, JsonObject().apply {
                addProperty("attempts", it.attempts); addProperty("correctCount", it.correctCount)
                // The due and lastAttempt times are written as reference-date seconds through
                // date(), the form isoDate parses.
                add("", date(it.due)); add("lastAttempt", date(it.lastAttempt))
                addProperty("needsPractice", it.needsPractice); add("question", encode(question))
                addProperty("streak", it.streak)
            })
        } })
        t.session?.let { session ->
            add("session", JsonObject().apply {
                // Answers keep their list order, which preview pairs with the session's questions
                // by index.
                add("answers", JsonArray().also { out -> session.answers.forEach { out.add(JsonObject().apply {
                    addProperty("answerID", it.answerID); addProperty("correct", it.correct)
                }) } })
                addProperty("index", session.index)
                // The enum name is written; trainingOf matches it back by name.
                addProperty("mode", session.mode.name)
                add("questions", JsonArray().also { out -> session.questions.forEach { out.add(encode(m.iphone(it))) } })
                session.selectedAnswerID?.let { addProperty("selectedAnswerID", it) }
            })
        }
        addProperty("version", t.version)
    }

    // ─── Import ─────────────────────────────────────────────────────────────

    fun decode(root: JsonObject, catalog: Catalog): LearningBackup {
        val m = IphoneMapping(catalog)
        // Any Invalid or other RuntimeException during parsing, checking or conversion ends as one
        // LearningBackupException with BackupError.INVALID; Invalid needs its own catch because it
        // extends Exception, not RuntimeException.
        return try {
            val createdAt = root["createdAt"].isoDate()
            val catalogVersion = root["catalogVersion"].str()
            val state = root["state"].obj()
            // The catalog version uses the same rule as topic versions.
            check(validVersion(catalogVersion))
            // validate runs first so preview and android can rely on the shapes and limits it
            // checks; preview rejects data that contradicts the catalog before anything is
            // converted.
            validate(state); preview(state, m)
            LearningBackup(Instant.ofEpochMilli(createdAt), catalogVersion, android(state, m))
        } catch (_: Invalid) {
            throw LearningBackupException(BackupError.INVALID)
        } catch (_: RuntimeException) {
            throw LearningBackupException(BackupError.INVALID)
        }
    }

    /**
     * Checks shape, types and size limits only, without consulting the catalog.
     */
    private fun validate(s: JsonObject) {
        check(s["schemaVersion"].long() == 2L)
        s["hasOnboarded"].bool(); profile(s["profile"].obj())
        // At most 10,000 distinct IDs, each of them valid.
        s.opt("completedExercises")?.let { check(it.strings().let { v -> v.size <= 10_000 && v.all(::validID) }) }
        s.opt("lastLearningTopicID")?.let { check(validID(it.str())) }
        // Parsed only to validate it; the result is discarded.
        s.opt("training")?.let { trainingOf(it.obj()) }
        val progress = s["progress"].obj()
        val records = progress.entries("records")
        val awards = progress.entries("awards")
        // Each award value must be an integer from 1 to 10,000.
        check(records.size <= 10_000 && awards.size <= 10_000 && awards.all { it.value.long() in 1L..10_000L })
        for ((signature, raw) in records) {
            val record = raw.obj(); val visited = record["visitedUnitIDs"].strings(); val passed = record["passedUnitIDs"].strings()
            val introduced = record["introduced"].bool(); val completed = record["completed"].bool()
            record["title"].str()
            // Example: a record with completed true and introduced false, or with a passed ID
            // missing from visitedUnitIDs, fails here.
            check(signature == record["signature"].str() && signature.length == 64 && validID(record["topicID"].str()) &&
                validVersion(record["topicVersion"].str()) && visited.containsAll(passed) && visited.all(::validID) &&
                (!completed || introduced))
        }
        // Validated by re-deriving its XP, which throws Invalid on any inconsistency.
        s.opt("legacyPilot")?.let { legacyPilotXP(it.obj()) }
        s.opt("readingPositions")?.let { value -> value.obj().entrySet().also { check(it.size <= 10_000) }.forEach {
            // Each key must split into exactly two parts, the first matching hex64 and the second
            // a valid unit ID, and the value must be an integer from 0 to 9,999.
            val parts = it.key.split(*charArrayOf()); check(parts.size == 2 && parts[0].matches(hex64) && validID(parts[1]) && it.value.long() in 0L until 10_000L)
        } }
        s.opt("lastReadingUnitIDs")?.let { check(it.obj().entrySet().let { entries -> entries.size <= 10_000 && entries.all { entry -> entry.key.matches(hex64) && validID(entry.value.str()) } } ) }
        val recordObjects = progress["records"].obj()
        // Each session must sit under the signature stated inside it and point to an introduced
        // record of the same topic; a session without such a record fails.
        for ((signature, raw) in s.entries("sessions")) {
            val session = raw.obj(); check(validID(session["topicID"].str()) && session["signature"].str().length == 64 && validID(session["unitID"].str()))
            session.opt("selectedAnswerID")?.let { check(validID(it.str())) }
            session.opt("feedback")?.let { check(it.str() in listOf("hint", "wrong", "correct")) }
            session.opt("quizOnly")?.bool()
            session.opt("experiment")?.let {
                // All three experiment values must be positive numbers, and closed must be a
                // boolean.
                val experiment = it.obj(); check(listOf("voltage", "upperResistance", "lowerResistance").all { key -> experiment[key].decimal() > BigDecimal.ZERO })
                experiment["closed"].bool()
            }
            val record = recordObjects.objectOrNull(signature)
            check(signature == session["signature"].str() && record != null && record["introduced"].bool() &&
                record["topicID"].str() == session["topicID"].str())
        }
        s.opt("lastCompletion")?.let {
            val completion = it.obj(); completion["topicTitle"].str(); val earned = completion["earnedXP"].long()
            // Example: earnedXP 40 with topicCompleted false fails; earnedXP 0 passes either way.
            check(earned in 0L..10_000L && (completion["topicCompleted"].bool() || earned == 0L))
        }
    }

    /**
     * The argument order is country, level, field; the built profile must pass valid().
     */
    private fun profile(o: JsonObject): LearnerProfile = LearnerProfile(o["country"].str(), o["level"].str(), o["field"].str()).also { check(it.valid()) }

    private fun trainingQuestionOf(element: JsonElement?): TrainingQuestion {
        val o = element.obj()
        return TrainingQuestion(o["topicID"].str(), o["signature"].str(), o["unitID"].str())
    }

    /**
     * Serves both as a validator in validate and preview and as a converter in android.
     */
    private fun trainingOf(t: JsonObject): LearningTraining {
        val records = t.entries("records").associate { (key, raw) ->
            val o = raw.obj()
            key to TrainingRecord(
                trainingQuestionOf(o["question"]), o["attempts"].int(), o["correctCount"].int(), o["streak"].int(), o["needsPractice"].bool(),
                o["lastAttempt"].isoDate(), o[""].isoDate(),
            )
        }
        // An unknown mode name, or questions or answers that are not arrays, raise Invalid.
        val session = t.opt("session")?.obj()?.let {
            TrainingSession(
                TrainingMode.values().firstOrNull { mode -> mode.name == it["mode"].str() } ?: throw Invalid(), (it["questions"] as? JsonArray ?: throw Invalid()).map { item -> trainingQuestionOf(item) },
                it["index"].int(), it.opt("selectedAnswerID")?.str(), (it["answers"] as? JsonArray ?: throw Invalid()).map { item ->
                    val o = item.obj()
                    TrainingAnswer(o["answerID"].str(), o["correct"].bool())
                },
            )
        }
        // The assembled training must pass valid().
        return LearningTraining(t["version"].int(), records, session).also { check(it.valid()) }
    }

    /**
     * Validates an embedded legacy pilot snapshot and returns the XP it is worth: 60 when
     * ohmCompleted is true, else 0.
     */
    private fun legacyPilotXP(o: JsonObject): Int {
        val data = try { Base64.getDecoder().decode(o["originalData"].str()) } catch (_: IllegalArgumentException) { throw Invalid() }
        // The decoded bytes must hash to sourceSHA256, which ties the payload to its stored
        // digest.
        check(sha256Hex(data) == o["sourceSHA256"].str())
        // Any parse failure or a root that is not an object becomes Invalid.
        val root = try { JsonParser.parseString(data.toString(Charsets.UTF_8)).asJsonObject } catch (_: Exception) { throw Invalid() }
        // The snapshot must be schemaVersion 1 with isDemo true, plus a boolean hasOnboarded and a
        // valid profile.
        check(root["schemaVersion"].long() == 1L && root["isDemo"].bool()); root["hasOnboarded"].bool(); profile(root["profile"].obj())
        val progress = root["progress"].obj()
        val ohmCompleted = progress["ohmCompleted"].bool()
        val reviewCompleted = progress["reviewed"].bool()
        root.opt("session")?.let {
            // solutions holds the correct answer index for each of the three questions.
            val session = it.obj(); val solutions = intArrayOf(1, 2, 2)
            val index = session["questionIndex"].long(); val selected = session.opt("selectedAnswer")?.long(); val feedback = session.opt("feedback")?.str(); session["isReview"].bool()
            check(session["missionID"].str() == "ohm-basics-v1" && index in 0L..2L && !session["isFinished"].bool() && (selected == null || selected in 0L..3L) && (feedback == null || feedback in listOf("hint", "wrong", "correct")))
            // Example: at questionIndex 1 the correct answer is 2, so feedback "correct" passes
            // with selectedAnswer 2 and fails with 1; "wrong" needs a selection other than 2.
            if (feedback == "correct") check(selected == solutions[index.toInt()].toLong())
            if (feedback == "wrong") check(selected != null && selected != solutions[index.toInt()].toLong())
        }
        root.opt("lastCompletion")?.let {
            val completion = it.obj(); val review = completion["isReview"].bool(); val xp = completion["earnedXP"].long()
            // xp must be 0 or 60, a review earns 0, and the completion flag for the matching mode
            // must be true.
            check(xp in listOf(0L, 60L) && (!review || xp == 0L) && if (review) reviewCompleted else ohmCompleted)
        }
        return if (ohmCompleted) 60 else 0
    }

    private fun sha256Hex(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "".format(it) }

    // ─── Katalog- und Referenzprüfung ───────────────────────────────────────

    private fun units(topic: Topic): Set<String> =
        topic.readings.map { it.id }.toSet() + topic.summaryID + topic.allQuestions.map { it.id }

    /**
     * A reading's block count, or the recap size for a non-empty summary ID; any other unit has 0,
     * so preview rejects every position stored for it.
     */
    private fun blockCount(topic: Topic, unitID: String): Int = when {
        topic.readings.find { it.id == unitID }?.blocks != null -> topic.readings.find { it.id == unitID }!!.blocks.size
        unitID == topic.summaryID && topic.summaryID.isNotEmpty() -> topic.recap.size
        else -> 0
    }

    /**
     * Picks the unit in this order: the last unit, then the session unit, each only if it is a
     * reading of the topic; then the first unvisited reading; then the first reading. A topic
     * without readings yields 0.
     */
    private fun bookmark(topic: Topic, signature: String, positions: JsonObject, lastUnit: String?, sessionUnit: String?, visited: Set<String>): Int {
        val units = topic.readings.map { it.id }.toSet()
        val unitID = lastUnit?.takeIf(units::contains)
            ?: sessionUnit?.takeIf(units::contains)
            ?: topic.readings.find { it.id !in visited }?.id
            ?: topic.readings.firstOrNull()?.id ?: return 0
        val first = topic.blocks.indexOfFirst { it.unitID == unitID }
        // A unit with no blocks in topic.blocks yields position 0.
        if (first < 0) return 0
        val count = topic.readings.first { it.id == unitID }.blocks.size
        // Converts the stored in-unit position into a topic-wide block index. Example: the unit's
        // first block is topic.blocks[4] and it has 3 blocks, so a stored 7 is clamped to 2 and
        // the result is 6; a missing value counts as 0.
        return first + (positions[signature + "/" + unitID]?.asInt ?: 0).coerceIn(0, count - 1)
    }

    /**
     * Catalog consistency checks; every entry whose signature IphoneMapping does not know is
     * skipped.
     */
    private fun preview(s: JsonObject, m: IphoneMapping) {
        val records = s["progress"].obj().entries("records").associateBy({ it.key }, { it.value.obj() })
        for ((signature, record) in records) {
            val topic = m.topicBySignature[signature] ?: continue; val unitIDs = units(topic)
            val questions = topic.allQuestions.map { it.id }.toSet()
            // Visited IDs must be units of the topic, and passed IDs must be questions of the
            // topic.
            check(record["topicID"].str() == topic.id && record["topicVersion"].str() == topic.version &&
                unitIDs.containsAll(record["visitedUnitIDs"].strings()) && questions.containsAll(record["passedUnitIDs"].strings()))
        }
        s["sessions"].obj().entrySet().forEach { (signature, value) ->
            val topic = m.topicBySignature[signature] ?: return@forEach; val session = value.obj(); val unit = session["unitID"].str()
            check(session["topicID"].str() == topic.id && unit in units(topic))
            // A quiz-only session must point at a question in topic.questions or at the summary.
            if (session.opt("quizOnly")?.bool() == true) check(unit in topic.questions.map { it.id } || unit == topic.summaryID)
            val selected = session.opt("selectedAnswerID")?.str(); val feedback = session.opt("feedback")?.str()
            val question = topic.allQuestions.firstOrNull { it.id == unit }
            // Example: feedback "wrong" with no selectedAnswerID fails, and any selection on a
            // reading unit fails.
            if (question != null) {
                selected?.let { check(question.answers.any { answer -> answer.id == it }) }
                if (feedback == "correct") check(selected == question.correctID)
                if (feedback == "wrong") check(selected != null && selected != question.correctID)
            } else check(selected == null)
            // Experiments are accepted only for signatures the catalog does not know.
            check(session.opt("experiment") == null)
        }
        s.opt("readingPositions")?.obj()?.entrySet()?.forEach { (key, value) ->
            val parts = key.split(*charArrayOf()); val topic = m.topicBySignature[parts[0]] ?: return@forEach
            // The position must be below blockCount for that unit.
            check(value.long() in 0L until blockCount(topic, parts[1]).toLong())
        }
        s.opt("lastReadingUnitIDs")?.obj()?.entrySet()?.forEach { (signature, value) ->
            val topic = m.topicBySignature[signature] ?: return@forEach
            check(topic.readings.any { it.id == value.str() })
        }
        s.opt("training")?.let { element ->
            val t = trainingOf(element.obj()); val resolver = TrainingCatalog.of(m.catalog)
            t.session?.let { session ->
                session.questions.forEachIndexed { index, question ->
                    if (!m.known(question.signature)) return@forEachIndexed
                    // A question with a known signature must resolve in TrainingCatalog; the
                    // answer at the same index must exist for that unit, and its correct flag must
                    // equal whether it is the unit's correctID.
                    val unit = resolver.resolve(m.android(question))?.unit ?: throw Invalid()
                    session.answers.getOrNull(index)?.let { answer ->
                        check(unit.answers.any { it.id == answer.answerID } && answer.correct == (answer.answerID == unit.correctID))
                    }
                    // Only the question at the session's current index is checked against
                    // selectedAnswerID.
                    if (index == session.index) session.selectedAnswerID?.let { selected -> check(unit.answers.any { it.id == selected }) }
                }
            }
            // Records with a known signature must resolve as well.
            t.records.values.forEach { record -> if (m.known(record.question.signature)) check(resolver.resolve(m.android(record.question)) != null) }
        }
    }

    // ─── Wirksamer lokaler Lernstand ────────────────────────────────────────

    private fun android(s: JsonObject, m: IphoneMapping): LearningProgress {
        val topics = m.catalog.topics
        val records = s["progress"].obj().entries("records").associateBy({ it.key }, { it.value.obj() })
        val positions = s.opt("readingPositions")?.obj() ?: JsonObject()
        val lastUnits = s.opt("lastReadingUnitIDs")?.obj() ?: JsonObject()
        val sessions = s["sessions"].obj()
        // LinkedHashMap keeps catalog order in the maps handed to LearningProgress.
        val storedUnits = LinkedHashMap<String, Set<String>>()
        val bookmarks = LinkedHashMap<String, ReadingPosition>()
        for (topic in topics) {
            val signature = m.signatureOf.getValue(topic.id)
            val visited = records[signature]?.get("visitedUnitIDs")?.strings() ?: emptySet()
            val units = topic.readings.map { it.id }.toSet()
            // Only readings and the summary become read state; question IDs in visitedUnitIDs are
            // dropped here and return through storedPassed.
            val accessible = visited.intersect(units + topic.summaryID)
            if (accessible.isNotEmpty()) storedUnits[topic.key] = accessible
            val lastUnit = lastUnits[signature]?.asString
            // A bookmark is set only when the topic has an explicit last unit or at least one
            // stored position.
            if (lastUnit != null || positions.keySet().any { it.startsWith("$signature/") }) {
                // Die anderswo verwaltete Sitzung ist nur bei fehlender/veralteter
                // expliziter Markierung ein echter Fallback. Rohdaten bleiben unverändert.
                val sessionUnit = sessions.objectOrNull(signature)?.text("unitID")
                bookmarks[topic.key] = ReadingPosition(bookmark(topic, signature, positions, lastUnit, sessionUnit, visited))
            }
        }
        // Passed questions come from every record with a matching topicID, including
        // unknown-signature records, but only IDs that are questions of that topic count.
        val storedPassed = topics.flatMap { topic ->
            val questions = topic.allQuestions.map { it.id }.toSet()
            records.values.filter { it.text("topicID") == topic.id }
                .flatMap { record -> record.strings("passedUnitIDs").filter { it in questions }.map { "${topic.id}/$it" } }
        }.toSet()
        // Training questions are translated to Android form, and records are re-keyed by the
        // Android question ID.
        val training = s.opt("training")?.let { trainingOf(it.obj()) }?.let { get ->
            LearningTraining(
                get.version,
                get.records.values.associate { record -> m.android(record.question).let { it.id to record.copy(question = it) } },
                get.session?.let { session -> session.copy(questions = session.questions.map { m.android(it) }) },
            )
        }
        val progress = LearningProgress(1, storedUnits, bookmarks, storedPassed, s.opt("lastLearningTopicID")?.str(), s.opt("completedExercises")?.strings() ?: emptySet(), s["hasOnboarded"].bool(), profile(s["profile"].obj()), training)
        // kept starts with the records under unknown signatures, which state cannot rebuild and so
        // are always retained; kept is the same object later stored in root, so additions to it
        // reach root.
        val kept = JsonObject()
        records.filterKeys { it !in m.topicBySignature }.forEach { (k, v) -> kept.add(k, v) }
        val root = JsonObject().apply {
            add("records", kept)
            sessions.takeIf { it.size() > 0 }?.let { add("sessions", it) }
            s["progress"].obj()["awards"].obj().takeIf { it.size() > 0 }?.let { add("awards", it) }
            s.opt("lastCompletion")?.let { add("lastCompletion", it) }
            s.opt("legacyPilot")?.let { add("legacyPilot", it) }
        }
        // Bekannte Records bleiben nur erhalten, wenn der Export sie nicht identisch wiederherstellt.
        val candidate = state(progress.copy(iphone = root), m.catalog)
        val storedRecords = candidate["progress"].asJsonObject["records"].asJsonObject
        // Example: a known record whose stored title differs from the catalog title differs from
        // the candidate and is kept; an identical record is dropped.
        records.filterKeys { it in m.topicBySignature }.forEach { (signature, record) ->
            if (!record.sameRecord(storedRecords.objectOrNull(signature))) kept.add(signature, record)
        }
        // Nur Positionen und letzte Units, die der Export nicht reproduziert, bleiben erhalten.
        val canonicalPositions = candidate.objectOrNull("readingPositions") ?: JsonObject()
        val localPositions = JsonObject()
        // A position equal to the candidate's value is dropped; one the candidate lacks or values
        // differently is kept.
        positions.entrySet().filter { canonicalPositions[it.key] != it.value }.forEach { localPositions.add(it.key, it.value) }
        if (localPositions.size() > 0) root.add("readingPositions", localPositions)
        val canonicalLastUnits = candidate.objectOrNull("lastReadingUnitIDs") ?: JsonObject()
        val localLastUnits = JsonObject()
        lastUnits.entrySet().filter { canonicalLastUnits[it.key] != it.value }.forEach { localLastUnits.add(it.key, it.value) }
        if (localLastUnits.size() > 0) root.add("lastReadingUnitIDs", localLastUnits)
        if (kept.size() == 0) root.remove("records")
        // With nothing left to retain, iphone becomes null rather than an empty object.
        return progress.copy(iphone = root.takeIf { it.size() > 0 })
    }

    /**
     * Compares four text fields and two flags, and compares the two ID lists as sets, so order and
     * duplicates do not matter; a null other never matches.
     */
    private fun JsonObject.sameRecord(other: JsonObject?): Boolean {
        if (other == null) return false
        return listOf("topicID", "topicVersion", "title", "signature").all { text(it) == other.text(it) } &&
            listOf("introduced", "completed").all { get(it).asBoolean == other[it].asBoolean } &&
            listOf("visitedUnitIDs", "passedUnitIDs").all { strings(it).toSet() == other.strings(it).toSet() }
    }

    // ─── Fortschritt und Vorschau ──────────────────────────────────────────

    fun bonusXP(extra: JsonObject?): Int = extra?.let {
        // Awards are summed as ints; a broken legacy pilot counts as 0 instead of failing.
        val awards = it.objectOrNull("awards")?.entrySet()?.sumOf { value -> value.value.asInt } ?: 0
        val legacy = it.objectOrNull("legacyPilot")?.let { value -> try { legacyPilotXP(value) } catch (_: Exception) { 0 } } ?: 0
        awards + legacy
    } ?: 0

    /**
     * Returns six values derived from the export projection: introduced records, passed questions,
     * total XP, records under unknown signatures, training records whose question does not
     * resolve, and all training records.
     */
    fun counts(p: LearningProgress, catalog: Catalog): IntArray {
        val m = IphoneMapping(catalog); val s = state(p, catalog)
        val records = s["progress"].asJsonObject["records"].asJsonObject.entrySet()
        val passed = catalog.topics.flatMap { topic ->
            val questions = topic.allQuestions.map { it.id }.toSet()
            records.map { it.value.asJsonObject }.filter { it.text("topicID") == topic.id }
                .flatMap { record -> record.strings("passedUnitIDs").filter { it in questions }.map { "${topic.id}/$it" } }
        }.toSet()
        // Awards always exist, because state writes an awards object even when none are stored.
        val awards = s["progress"].asJsonObject["awards"].asJsonObject.entrySet().sumOf { it.value.asInt }
        val legacy = s.objectOrNull("legacyPilot")?.let { try { legacyPilotXP(it) } catch (_: Exception) { 0 } } ?: 0
        val exercises = s["completedExercises"]?.asJsonArray?.size() ?: 0
        val resolver = TrainingCatalog.of(catalog)
        val trainingRecords = p.training?.records?.values ?: emptyList()
        // Example: 3 passed questions, awards totalling 15, legacy 60 and 2 completed exercises
        // give 30 + 15 + 60 + 40 = 145 XP.
        return intArrayOf(
            records.count { it.value.asJsonObject["introduced"].asBoolean },
            passed.size,
            passed.size * 10 + awards + legacy + exercises * 20,
            records.count { it.key !in m.topicBySignature },
            trainingRecords.count { resolver.resolve(it.question) == null },
            trainingRecords.size,
        )
    }

    // ─── Stabile Darstellung mit sortierten Schlüsseln ──────────────────────

    fun pretty(element: JsonElement) = StringBuilder().also { write(element, it, 0) }.append('\n').toString()

    /**
     * Writes keys in sorted order with two spaces per level and " : " between key and value; an
     * empty object or array is written as its brackets on separate lines with an empty line
     * between them.
     */
    private fun write(e: JsonElement, out: StringBuilder, depth: Int) {
        fun indent(value: Int) = repeat(value) { out.append("  ") }
        when (e) {
            is JsonObject -> {
                if (e.size() == 0) { out.append("{\n\n"); indent(depth); out.append('}'); return }
                out.append("{\n")
                val keys = e.entrySet().sortedBy { it.key }
                keys.forEachIndexed { index, (key, value) ->
                    indent(depth + 1); out.append(quote(key)).append(" : "); write(value, out, depth + 1)
                    out.append(if (index < keys.size - 1) ",\n" else "\n")
                }
                indent(depth); out.append('}')
            }
            is JsonArray -> {
                if (e.size() == 0) { out.append("[\n\n"); indent(depth); out.append(']'); return }
                out.append("[\n")
                e.forEachIndexed { index, value ->
                    indent(depth + 1); write(value, out, depth + 1)
                    out.append(if (index < e.size() - 1) ",\n" else "\n")
                }
                indent(depth); out.append(']')
            }
            is JsonNull -> out.append("null")
            is JsonPrimitive -> if (e.isString) out.append(quote(e.asString)) else out.append(e.toString())
            else -> out.append(e.toString())
        }
    }

    /**
     * Escapes quotes, backslashes and slashes; other characters pass through unless they are
     * control characters.
     */
    private fun quote(value: String): String = buildString {
        append('"')
        value.forEach {
            when (it) {
                '"' -> append("\\\"")
                '\\' -> append("\\\\")
                '/' -> append("\\/")
                '\n', '\r', '\t' -> append("")
                else -> if (it.code < 0x20) append(String.format("", it.code)) else append(it)
            }
        }
        append('"')
    }

}
