/*
 * Flattens a catalog into training items: for each topic in order, one item per question, then the
 * package's additional practices for that topic. The items are indexed by question ID so stored
 * sessions can be checked and new sessions built. eligible filters the items by the profile's
 * topics and reading progress. candidates narrows that list by mode and orders it by last attempt.
 * makeSession caps the result and, in exam mode, interleaves topics. The companion keeps the last
 * built instance so repeated requests for the same catalog skip the rebuild.
 */
package at.melratec.pro

import kotlin.random.Random

class TrainingCatalog(
    val catalog: Catalog,
) {
    class Item(
        val question: TrainingQuestion,
        val topic: Topic,
        val unit: Question,
        val introductionID: String?,
        val explanationIDs: List<String>,
        val isAdditionalPractice: Boolean = false,
    )

    val items: List<Item>

    /**
     * Built with associateBy, so if two items share a question ID, the later one wins.
     */
    private val byID: Map<String, Item>

    init {
        val resolved = mutableListOf<Item>()
        val packageTraining = catalog.training
        for (topic in catalog.orderedTopics) {
            // The first block's unit is the topic's default introduction; the package can override
            // it per question under the key "topicID/unitID".
            val introduction = topic.blocks.firstOrNull()?.unitID
            for (unit in topic.allQuestions) {
                val id = "${topic.id}/${unit.id}"
                val intro = packageTraining.introductions[id] ?: introduction
                val explanationIDs = packageTraining.explanations[id].orEmpty()
                resolved += Item(
                    question = TrainingQuestion(topic.id, topic.revision, unit.id),
                    topic = topic,
                    unit = unit,
                    introductionID = intro,
                    explanationIDs = explanationIDs,
                )
            }
            for (practice in packageTraining.practices) {
                if (practice.topicID != topic.id) continue
                // The signature hashes the topic revision together with the practice digest, so a
                // new topic revision gives the practice a different signature.
                resolved += Item(
                    question = TrainingQuestion(
                        topicID = topic.id,
                        signature = sha256("${topic.revision}/${practice.digest}"),
                        unitID = practice.question.id,
                    ),
                    topic = topic,
                    unit = practice.question,
                    introductionID = practice.introductionID,
                    explanationIDs = practice.explanationIDs,
                    isAdditionalPractice = true,
                )
            }
        }
        items = resolved
        byID = resolved.associateBy { it.question.id }
    }

    /**
     * The ID lookup alone is not enough: the stored question must also equal the catalog's, so a
     * question saved under an older topic revision resolves to null.
     */
    fun resolve(question: TrainingQuestion): Item? =
        byID[question.id]?.takeIf { it.question == question }

    /**
     * Checks that every question of the session still resolves to a unit of
     * this catalogue and that the recorded and selected answers exist there.
     */
    fun validate(session: TrainingSession): Boolean {
        if (!session.valid()) return false
        for (index in session.questions.indices) {
            val item = resolve(session.questions[index]) ?: return false
            val unit = item.unit
            // A recorded answer must still exist, and its stored correct flag must match a fresh
            // comparison with the unit's correctID.
            session.answers.getOrNull(index)?.let { answer ->
                if (unit.answers.none { it.id == answer.answerID }) return false
                if (answer.correct != (answer.answerID == unit.correctID)) return false
            }
            // A pending selection is checked only for the question the session is currently on.
            if (index == session.index) {
                session.selectedAnswerID?.let { answerID ->
                    if (unit.answers.none { it.id == answerID }) return false
                }
            }
        }
        return true
    }

    /** Questions of the profile's topics whose learning material has already been started. */
    fun eligible(progress: LearningProgress): List<Item> {
        val topics = catalog.topics(progress.profile).map { it.id }.toHashSet()
        return items.filter { item ->
            val topic = item.topic
            if (topic.id !in topics) return@filter false
            // Questions that already have a training record stay eligible.
            if (progress.training?.records?.containsKey(item.question.id) == true) return@filter true
            val read = progress.readUnits[topic.key] ?: emptySet()
            // A topic counts as started if it is begun, any of its units has been read, or any of
            // its questions was answered correctly.
            val started = progress.begun(topic) || read.isNotEmpty() ||
                topic.allQuestions.any { "${topic.id}/${it.id}" in progress.correctQuestions }
            if (!started) return@filter false
            // Practice items and not-yet-correct questions need their introduction read; if they
            // have no introduction, the whole topic must be complete.
            if (item.isAdditionalPractice || "${topic.id}/${item.unit.id}" !in progress.correctQuestions) {
                item.introductionID?.let { it in read } ?: progress.complete(topic)
            } else {
                true
            }
        }
    }

    /** Questions of the given mode that are ready now, oldest attempt first, without shuffling. */
    fun candidates(mode: TrainingMode, progress: LearningProgress, now: Long): List<Item> {
        // Without training data every record is missing, so weakness and due modes yield nothing,
        // and the sort treats every item as never attempted (Long.MIN_VALUE), placing it first.
        val records = progress.training?.records.orEmpty()
        val eligible = eligible(progress).filter { item ->
            val record = records[item.question.id]
            when (mode) {
                TrainingMode.weaknesses -> record?.needsPractice == true
                TrainingMode.due -> record?.due?.let { it <= now } == true
                TrainingMode.exam -> true
            }
        }
        // Ties in `lastAttempt` are broken by question ID so the order is deterministic.
        return eligible.sortedWith(
            compareBy<Item> { records[it.question.id]?.lastAttempt ?: Long.MIN_VALUE }
                .thenBy { it.question.id },
        )
    }

    fun makeSession(
        mode: TrainingMode,
        progress: LearningProgress,
        now: Long,
        limit: Int = 10,
        random: Random = Random.Default,
    ): TrainingSession? {
        val candidates = candidates(mode, progress, now)
        if (candidates.isEmpty()) return null
        val result = if (mode == TrainingMode.exam) {
            // Interleave topics in random order so that even a small limit
            // covers several topics.
            val buckets = candidates.shuffled(random).groupBy { it.question.topicID }
                .mapValues { it.value.toMutableList() }
                .toMutableMap()
            // Keys are sorted before shuffling so the topic order depends only on the random
            // source, not on map iteration order.
            val order = buckets.keys.sorted().shuffled(random)
            val ordered = mutableListOf<Item>()
            // Round-robin over topics, taking the last item of each shuffled bucket. Example:
            // buckets A=[a1,a2], B=[b1] with order [B,A] give b1, a2, a1.
            while (buckets.isNotEmpty()) {
                for (topic in order) {
                    val bucket = buckets[topic] ?: continue
                    ordered += bucket.removeAt(bucket.lastIndex)
                    if (bucket.isEmpty()) buckets.remove(topic)
                }
            }
            ordered
        } else {
            candidates
        }.map { it.question }
        // The limit is clamped to 1..20, so 0 becomes 1 and 50 becomes 20. The cut comes after
        // interleaving, so a limit of 3 can span three topics.
        return TrainingSession(mode, result.take(limit.coerceIn(1, 20)))
    }

    /** The next point in time at which a scheduled question becomes due. */
    fun nextDue(progress: LearningProgress, now: Long): Long? =
        eligible(progress).mapNotNull { progress.training?.records?.get(it.question.id)?.due }
            .filter { it > now }
            .minOrNull()

    companion object {
        /** The last built catalogue, reused while the same catalog instance is requested. */
        @Volatile
        private var cached: TrainingCatalog? = null

        fun of(catalog: Catalog): TrainingCatalog {
            // Identity comparison: an equal but distinct catalog instance builds a new object and
            // replaces the single cached one.
            cached?.takeIf { it.catalog === catalog }?.let { return it }
            return TrainingCatalog(catalog).also { cached = it }
        }
    }
}
