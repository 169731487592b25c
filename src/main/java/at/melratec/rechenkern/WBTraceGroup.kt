/*
 * Pairs a Long id with its measured point rows.
 */
package at.melratec.rechenkern

data class WBTraceGroup(
    val id: Long,
    val rows: List<WBMeasuredPoint>
)
