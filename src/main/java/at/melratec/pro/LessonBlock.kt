/*
 * Wraps one ReadingBlock with its unit, part, position flags and optional stage and media IDs.
 */
package at.melratec.pro

data class LessonBlock(
    val unitID: String,
    val part: Int,
    val partTitle: String,
    val block: ReadingBlock,
    val firstInPart: Boolean,
    val lastInUnit: Boolean,
    val localIndex: Int = 0,
    val stage: String = "",
    val mediaID: String = ""
)
