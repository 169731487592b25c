/*
 * One PDF section; topic() sets scroll only when stage is non-empty.
 */
package at.melratec.pro

internal data class LearningPdfSection(
    val title: String,
    val blocks: List<ReadingBlock>,
    val scroll: Boolean,
    val stage: String,
    val mediaID: String
)
