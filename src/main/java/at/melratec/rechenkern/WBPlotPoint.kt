/*
 * Immutable plotted sample: a time and value, tagged by segment and time role.
 */
package at.melratec.rechenkern

data class WBPlotPoint(
    val id: Long,
    val time: Double,
    val value: Double,
    val segment: Long,
    val role: WBTimeRole
)
