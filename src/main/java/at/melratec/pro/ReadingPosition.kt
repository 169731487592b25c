/*
 * Pairs an index with an offset that defaults to zero.
 */
package at.melratec.pro

data class ReadingPosition(
    val index: Int,
    val offset: Int = 0,
)
