/*
 * Derives labels and section data from a topic's blocks, and picks the topic to feature from
 * learning progress.
 */
package at.melratec.pro

val Topic.sizeLabel: String
    get() = "${blocks.size} kurze Abschnitte"

val Topic.sectionCount: Int
    get() = blocks.maxOfOrNull { it.part } ?: 0

fun Topic.sectionTitle(index: Int): String =
    blocks.firstOrNull { it.part == index + 1 }?.partTitle.orEmpty()

/**
 * Order of choice: the last topic if it is started and unfinished, then the first such topic, then
 * the first unfinished one, then the first topic. It returns null only for an empty catalog.
 */
fun featuredTopic(catalog: Catalog, state: LearningProgress): Topic? {
    val orderedTopics = catalog.orderedTopics
    orderedTopics.firstOrNull { it.id == state.lastTopicID }
        ?.takeIf { topic ->
            val status = TopicStatus(topic, state)
            status.started && !status.allSteps
        }?.let {
            return it
        }
    orderedTopics.firstOrNull { topic ->
        val status = TopicStatus(topic, state)
        status.started && !status.allSteps
    }?.let {
        return it
    }
    return orderedTopics
        .firstOrNull { !TopicStatus(it, state).allSteps }
        ?: orderedTopics.firstOrNull()
}
