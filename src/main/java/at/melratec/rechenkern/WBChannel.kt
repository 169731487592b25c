/*
 * Immutable channel value; data-class equality compares all six fields, including generation and
 * signature.
 */
package at.melratec.rechenkern

data class WBChannel(
    val id: String,
    val partID: String,
    val unit: String,
    val generation: Long,
    val active: Boolean,
    val signature: String,
)
