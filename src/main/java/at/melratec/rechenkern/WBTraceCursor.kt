/*
 * Locates one trace sample by trace id, generation, index and role.
 */
package at.melratec.rechenkern

data class WBTraceCursor(
    val traceID: String,
    val generation: Long,
    val sampleIndex: Long,
    val role: WBTimeRole
)
