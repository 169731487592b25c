/*
 * Reading text block with title, body, fact and an optional scene string.
 */
package at.melratec.pro

data class ReadingBlock(
    val title: String,
    val body: String,
    val fact: String,
    val scene: String = "",
)
