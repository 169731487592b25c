/*
 * Bundles one question with its topic, introduction and explanation IDs and a digest string.
 */
package at.melratec.pro

data class PracticeQuestion(
    val topicID: String,
    val introductionID: String,
    val question: Question,
    val explanationIDs: List<String>,
    val digest: String
)
