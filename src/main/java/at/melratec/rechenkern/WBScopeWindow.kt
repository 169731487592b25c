/*
 * Observation window bounds, with duration computed as end minus start on every access.
 */
package at.melratec.rechenkern

/** Beobachtungsfenster. */
data class WBScopeWindow(
    val start: Double,
    val end: Double
) {
    val duration: Double get() = end - start
}
