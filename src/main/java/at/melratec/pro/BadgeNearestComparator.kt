package at.melratec.pro

import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.hypot

internal class BadgeNearestComparator(
        private val primary: Comparator<RectF>,
        private val point: PointF,
    ) : Comparator<RectF> {
        /**
         * Uses the given ordering first. Only ties are broken by centre distance to the point,
         * nearest first; distances within half a pixel tie, so mirror-image sides keep their listed
         * order (the sort is stable) instead of the float rounding of the pan picking one.
         */
        override fun compare(a: RectF, b: RectF): Int {
            val first = primary.compare(a, b)
            if (first != 0) return first
            fun pointDistance(rect: RectF) = hypot(rect.centerX() - point.x, rect.centerY() - point.y)
            val nearer = pointDistance(a) - pointDistance(b)
            return if (abs(nearer) < 0.5f) 0 else nearer.compareTo(0f)
        }
    }
