/*
 * Sorts candidate rectangles by the total area they share with the occupied rectangles, each
 * candidate first grown by 3 units per side, so candidates with the least overlap come first.
 */
package at.melratec.pro

import android.graphics.RectF

internal class BadgeOverlapComparator(private val occupied: List<RectF>) : Comparator<RectF> {
        override fun compare(a: RectF, b: RectF): Int {
            fun overlap(candidate: RectF) = occupied.sumOf {
                val padded = RectF(candidate).apply { inset(-3f, -3f) }
                if (padded.intersect(it)) (padded.width() * padded.height()).toDouble() else 0.0
            }
            return overlap(a).compareTo(overlap(b))
        }
    }
