/*
 * Holds one topic's content and metadata. The derived key ties id, version and revision together,
 * so progress stored under it, such as readUnits, is tracked separately for each revision.
 */
package at.melratec.pro

data class Topic(
    val id: String,
    val version: String,
    val title: String,
    val summary: String,
    val readings: List<ReadingUnit>,
    val blocks: List<LessonBlock>,
    val questions: List<Question>,
    val reviewQuestions: List<Question>,
    val recap: List<ReadingBlock>,
    val terms: List<Term>,
    val objectives: List<String>,
    val draft: Boolean,
    val revision: String,
    val teaser: String = "",
    val countries: List<String> = emptyList(),
    val levels: List<String> = emptyList(),
    val fields: List<String> = emptyList(),
    val summaryID: String = "",
    val summaryTitle: String = "",
    val summaryBody: String = "",
    val questionIntroductions: Map<String, String> = emptyMap(),
    val hasWorkshops: Boolean = false,
    val noteDate: String = "",
    val media: List<LearningMedium> = emptyList(),
    val workshops: List<GuidedWorkshop> = emptyList()
) {
    /**
     * For example, id "a", version "2" and revision "r1" give "a@2:r1"; a new version or revision
     * therefore gives a new key.
     */
    val key: String get() = "$id@$version:$revision"
    val allQuestions: List<Question> get() = questions + reviewQuestions
}
