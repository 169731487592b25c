/*
 * Parses a schema-2 JSON catalog with Gson into topics, chapters and practice questions, throwing
 * as soon as any structural rule is broken. decode builds each Topic from its units and content
 * sections: it flattens section readings into lesson blocks and fills lookup maps keyed
 * "topicID/unitID" that end up in a TrainingSource. Chapters must then cover every topic exactly
 * once, which orderedTopics, chapter and next rely on. A decoded catalog has no iphone signatures;
 * withIphoneSignatures attaches them afterwards and returns a copy.
 */
package at.melratec.pro

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest

data class Catalog(
    val version: String,
    val topics: List<Topic>,
    val chapters: List<Chapter>,
    val practiceQuestionCount: Int,
    val training: TrainingSource = TrainingSource(),
    val iphone: IphoneSignatures? = null
) {
    /**
     * Keys are unique because decode rejects duplicate topic IDs, so associateBy never silently
     * drops a topic here.
     */
    val byID = topics.associateBy { it.id }

    /**
     * Keys take the form "topicID/questionID", the same shape decode uses for the introduction and
     * explanation maps.
     */
    val allQuestionKeys: Set<String> = topics
        .flatMap { topic -> topic.allQuestions.map { question -> "${topic.id}/${question.id}" } }
        .toSet()

    /**
     * Unlike allQuestionKeys, this reads only topic.questions, so keys that exist only through
     * allQuestions are left out.
     */
    val profileQuestionKeys: Set<String> = topics
        .flatMap { topic -> topic.questions.map { question -> "${topic.id}/${question.id}" } }
        .toSet()

    /**
     * Recomputed on every access. getValue cannot miss for a decoded catalog, because decode
     * requires the chapter stops to name exactly the set of topic IDs.
     */
    val orderedTopics: List<Topic>
        get() = chapters.flatMap { chapter -> chapter.stops.map { stop -> byID.getValue(stop.topicID) } }

    /**
     * The catalog text is hashed with sha256 and passed to IphoneSignatures.decode together with
     * the JSON; the receiver itself is left unchanged.
     */
    fun withIphoneSignatures(json: String, catalogText: String): Catalog =
        copy(iphone = IphoneSignatures.decode(json, sha256(catalogText)))

    // An empty country, level or field list places no restriction on the topic.
    fun topics(profile: LearnerProfile): List<Topic> =
        topics.filter { topic ->
            (topic.countries.isEmpty() || topic.countries.contains(profile.country)) &&
                (topic.levels.isEmpty() || topic.levels.contains(profile.level)) &&
                (
                    topic.fields.isEmpty() ||
                        profile.field == "Beides" ||
                        topic.fields.contains("Beides") ||
                        topic.fields.contains(profile.field)
                )
        }

    /**
     * Throws NoSuchElementException if no chapter has a stop for the topic, which cannot happen
     * for a topic of a decoded catalog.
     */
    fun chapter(topic: Topic): Chapter =
        chapters.first { chapter -> chapter.stops.any { stop -> stop.topicID == topic.id } }

    /**
     * For the order A, B, C, next(B) is C and next(C) is null; a topic missing from the order is
     * dropped entirely by dropWhile and also yields null.
     */
    fun next(topic: Topic): Topic? =
        orderedTopics.dropWhile { it.id != topic.id }.drop(1).firstOrNull()

    companion object {
        fun decode(json: String): Catalog {
            val root = JsonParser.parseString(json).asJsonObject
            // Any schemaVersion other than 2 fails the require below with
            // IllegalArgumentException.
            val schemaVersion = root.get("schemaVersion").asInt
            require(schemaVersion == 2)

            val notesByID = root.objects("topicNotes").associateBy { it.text("topicID") }
            val introductionsByKey = HashMap<String, String>()
            val explanationsByKey = HashMap<String, List<String>>()
            val topics = root.objects("topics").map { topicJSON ->
                val units = topicJSON.objects("units")
                val unitsByID = units.associateBy { it.text("id") }
                // Because associateBy keeps one entry per key, equal sizes prove that unit IDs are
                // unique within the topic.
                require(unitsByID.size == topicJSON.objects("units").size)

                val content = requireNotNull(topicJSON.objectOrNull("content"))
                val sections = content.objects("sections")
                val readings = ArrayList<ReadingUnit>()
                val blocks = ArrayList<LessonBlock>()
                val questionIDs = ArrayList<String>()
                val introductionByQuestion = LinkedHashMap<String, String>()
                sections.forEachIndexed { sectionIndex, section ->
                    val exampleID = section.text("exampleID")
                    // Empty IDs are filtered out before indexing, so when a section has only an
                    // example, that example gets readingIndex 0.
                    listOf(section.text("introductionID"), exampleID)
                        .filter { it.isNotEmpty() }
                        .forEachIndexed { readingIndex, readingID ->
                            val unit = unitsByID.getValue(readingID)
                            val reading = requireNotNull(unit.objectOrNull("reading"))
                            // Only scroll readings carry a stage, defaulting to "atom" when blank;
                            // every other presentation gets "".
                            val stage = if (reading.text("presentation") == "scroll") {
                                reading.text("stage").ifEmpty { "atom" }
                            } else {
                                ""
                            }
                            val readingBlocks = reading.objects("blocks").map { block ->
                                ReadingBlock(
                                    block.text("title"),
                                    block.text("body"),
                                    block.text("fact"),
                                    block.text("scene")
                                )
                            }
                            require(readingBlocks.all { it.title.isNotBlank() && it.body.isNotBlank() })
                            require(readingBlocks.isNotEmpty())
                            readings.add(ReadingUnit(readingID, unit.text("title"), readingBlocks))
                            // The first-block flag is true only for block 0 of the section's first
                            // reading, since readingIndex restarts per section. The last flag is
                            // set per reading, and the section number is 1-based.
                            readingBlocks.forEachIndexed { blockIndex, block ->
                                blocks.add(
                                    LessonBlock(
                                        readingID,
                                        sectionIndex + 1,
                                        section.text("title"),
                                        block,
                                        readingIndex == 0 && blockIndex == 0,
                                        blockIndex == readingBlocks.lastIndex,
                                        blockIndex,
                                        stage,
                                        reading.text("mediaID")
                                    )
                                )
                            }
                        }
                    val sectionQuestionIDs = section.strings("questionIDs")
                    questionIDs.addAll(sectionQuestionIDs)
                    sectionQuestionIDs.forEach {
                        // Every question of the section shares the section's questionIntroduction
                        // text.
                        introductionByQuestion[it] = section.text("questionIntroduction")
                    }
                    // Maps the key "topicID/questionID" to the section's introductionID, which may
                    // be the empty string.
                    sectionQuestionIDs.forEach { introductionsByKey["${topicJSON.text("id")}/$it"] = section.text("introductionID") }
                }
                val reviewQuestionIDs = content.strings("reviewQuestionIDs")
                // Covers every choice unit of the topic, review questions included, but only those
                // with at least one explanation ID.
                units.forEach { unit ->
                    unit.objectOrNull("choice")?.strings("explanationIDs")?.takeIf { it.isNotEmpty() }?.let {
                        explanationsByKey["${topicJSON.text("id")}/${unit.text("id")}"] = it
                    }
                }
                // Rejects an ID repeated within or across the section and review lists; for
                // example, q1 in two sections gives a set of size 1 against a count of 2.
                require((questionIDs + reviewQuestionIDs).toSet().size == questionIDs.size + reviewQuestionIDs.size)

                val choiceUnits = unitsByID.values.filter { it.objectOrNull("choice") != null }.map { it.text("id") }
                // Together with the previous check, each choice unit appears in exactly one list
                // position, and every listed ID names a choice unit.
                require(choiceUnits.toSet() == (questionIDs + reviewQuestionIDs).toSet())

                // Missing summary units or readings yield an empty recap rather than an error.
                val summaryBlocks = unitsByID[content.text("summaryID")]
                    ?.objectOrNull("reading")
                    ?.objects("blocks")
                    ?.map { block ->
                        ReadingBlock(block.text("title"), block.text("body"), block.text("fact"))
                    }
                    ?: emptyList()
                // A topic without a note gets no objectives, is not a draft and has an empty
                // noteDate.
                val note = notesByID[topicJSON.text("id")]
                val topicID = topicJSON.text("id")
                val version = topicJSON.text("version")
                val title = topicJSON.text("title")
                val summary = topicJSON.text("summary")
                val questions = questionIDs.map { unitsByID.getValue(it).question() }
                val reviewQuestions = reviewQuestionIDs.map { unitsByID.getValue(it).question() }
                Topic(
                    id = topicID,
                    version = version,
                    title = title,
                    summary = summary,
                    readings = readings,
                    blocks = blocks,
                    questions = questions,
                    reviewQuestions = reviewQuestions,
                    recap = summaryBlocks,
                    terms = content.objects("terms").map { term ->
                        Term(term.text("title"), term.text("body"))
                    },
                    objectives = note?.strings("objectives") ?: emptyList(),
                    draft = note?.text("status") == "draft",
                    // Hex-encoded SHA-256 of the topic's JSON.
                    revision = MessageDigest.getInstance("SHA-256")
                        .digest(topicJSON.toString().toByteArray(Charsets.UTF_8))
                        .joinToString("") { "%02x".format(it) },
                    teaser = content.objects("teasers").firstOrNull()?.text("body") ?: "",
                    countries = topicJSON.strings("countries"),
                    levels = topicJSON.strings("levels"),
                    fields = topicJSON.strings("fields"),
                    summaryID = content.text("summaryID"),
                    summaryTitle = unitsByID[content.text("summaryID")]?.text("title") ?: "",
                    summaryBody = unitsByID[content.text("summaryID")]?.text("body") ?: "",
                    questionIntroductions = introductionByQuestion,
                    hasWorkshops = content.objects("workshops").isNotEmpty(),
                    noteDate = note?.text("updatedAt") ?: "",
                    media = learningMedia(content),
                    workshops = guidedWorkshops(content)
                )
            }
            // Besides requiring at least one topic with a unique ID, each topic needs at least one
            // lesson block. It also needs distinct reading IDs, so reusing one reading unit in two
            // sections fails.
            require(topics.isNotEmpty())
            require(topics.map { it.id }.toSet().size == topics.size)
            topics.forEach { topic ->
                require(topic.blocks.isNotEmpty() && topic.readings.map { it.id }.toSet().size == topic.readings.size)
            }

            val chapters = root.objects("groups").map { group ->
                val stops = group.objects("stops").map {
                    Stop(it.text("topicID"), it.text("title"), it.text("symbol"))
                }
                // Stop order must match the group's topicIDs list exactly, position by position.
                require(stops.map { it.topicID } == group.strings("topicIDs"))
                Chapter(
                    group.text("id"),
                    group.text("title"),
                    stops,
                    group.strings("goals"),
                    group.strings("prerequisiteTopicIDs")
                )
            }
            val chapterTopicIDs = chapters.flatMap { chapter -> chapter.stops.map { it.topicID } }
            // Equal counts plus equal sets mean every topic appears in exactly one stop; stops A,
            // A, B for topics A, B, C pass the count check but fail the set check.
            require(chapterTopicIDs.size == topics.size)
            require(chapterTopicIDs.toSet() == topics.map { it.id }.toSet())
            val practiceJSON = root.objects("practiceQuestions")
            val practiceQuestions = practiceJSON.map { practice ->
                val topicID = practice.text("topicID")
                // A practice question must point at a topic that exists in this catalog.
                require(topics.any { it.id == topicID })
                val unit = requireNotNull(practice.objectOrNull("unit"))
                PracticeQuestion(
                    topicID,
                    practice.text("introductionID"),
                    unit.question(),
                    unit.objectOrNull("choice")?.strings("explanationIDs") ?: emptyList(),
                    sha256(practice.toString())
                )
            }
            return Catalog(
                root.text("version"),
                topics,
                chapters,
                practiceJSON.size,
                TrainingSource(
                    introductions = introductionsByKey,
                    explanations = explanationsByKey,
                    practices = practiceQuestions
                )
            )
        }

        private fun JsonObject.question(): Question {
            val choice = requireNotNull(objectOrNull("choice"))
            val answers = choice.objects("answers").map {
                Answer(it.text("id"), it.text("text"))
            }
            val correctAnswerID = choice.text("correctAnswerID")
            // A choice needs 2 to 8 answers with distinct IDs and non-blank texts, and exactly one
            // answer ID must equal correctAnswerID.
            require(answers.size in 2..8)
            require(answers.map { answer -> answer.id }.toSet().size == answers.size)
            require(answers.count { answer -> answer.id == correctAnswerID } == 1)
            require(answers.all { answer -> answer.text.isNotBlank() })
            return Question(
                id = text("id"),
                title = text("title"),
                body = text("body"),
                answers = answers,
                correctID = correctAnswerID,
                explanation = choice.text("explanation"),
                hint = choice.text("hint"),
                wrong = choice.objectOrNull("wrongFeedback")
                    ?.entrySet()
                    ?.associate { it.key to it.value.asString }
                    ?: emptyMap(),
                explanationIDs = choice.strings("explanationIDs"),
                correctTitle = choice.text("correctFeedbackTitle")
            )
        }
    }
}
