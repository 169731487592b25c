package at.melratec.pro

/**
 * Progress of one chapter's stops by index: completed stops, the lit trail segments leading on
 * from them and the current stop (the first one not complete).
 */
class ChapterProgress(
    val total: Int,
    val completed: Set<Int>,
    val current: Int?,
    val startedCurrent: Int?,
) {
    val done: Int get() = completed.size
    val lit: Set<Int> get() = completed

    companion object {
        fun of(catalog: Catalog, chapter: Chapter, state: LearningProgress): ChapterProgress {
            val statuses = chapter.stops.map { TopicStatus(catalog.byID.getValue(it.topicID), state) }
            val completed = statuses.indices.filter { statuses[it].allSteps }.toSet()
            val current = statuses.indexOfFirst { !it.allSteps }.takeIf { it >= 0 }
            return ChapterProgress(statuses.size, completed, current, current?.takeIf { statuses[it].started })
        }
    }
}
