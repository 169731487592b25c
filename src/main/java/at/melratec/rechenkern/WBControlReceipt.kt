/*
 * Ties one WBControlRequest to its code, sequence and decision time; historical is false unless
 * set.
 */
package at.melratec.rechenkern

data class WBControlReceipt(
    val request: WBControlRequest,
    val code: WBControlCode,
    val sequence: Long,
    val decidedAt: Double,
    val historical: Boolean = false,
)
