/*
 * Immutable record of one guided workshop with its texts, questions and linked reading and media
 * IDs.
 */
package at.melratec.pro

data class GuidedWorkshop(
    val id: String,
    val title: String,
    val task: String,
    val hint: String,
    val solution: String,
    val questions: List<String>,
    val modelParagraphs: List<String>,
    val readingIDs: List<String>,
    val mediaID: String
)
