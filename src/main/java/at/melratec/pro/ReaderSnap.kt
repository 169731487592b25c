/*
 * Returns how far to snap a scroll, or null for no snap, from the block's top and bottom, the
 * viewport and a projected move.
 */
package at.melratec.pro

object ReaderSnap {
    fun distance(
        forward: Boolean,
        top: Int,
        bottom: Int,
        previousTop: Int?,
        lineAtDown: Int,
        forwardLine: Int,
        backwardLine: Int,
        viewportBottom: Int,
        projected: Int,
        edge: Int,
    ): Int? =
        if (forward) {
            val low = bottom - viewportBottom
            when {
                low > edge -> if (projected > low) low else null
                else -> bottom - forwardLine
            }
        } else {
            val high = lineAtDown - top
            when {
                // Backward: snaps only when more than edge lies above the line at touch-down and
                // the projection passes that gap.
                high > edge -> if (projected > high) top - backwardLine else null
                previousTop != null -> previousTop - backwardLine
                else -> null
            }
        }
}
