package at.melratec.pro

import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.hypot

internal class CircuitCanvasBadgeRectThenByComparator(
        private val thenBy: Comparator<RectF>,
        private val point: PointF,
    ) : Comparator<RectF> {
        /**
         * Uses the given ordering first. Only ties are broken by centre distance to the point,
         * nearest first.
         */
        override fun compare(a: RectF, b: RectF): Int {
            val first = thenBy.compare(a, b)
            if (first != 0) return first
            fun pointDistance(rect: RectF) = hypot(rect.centerX() - point.x, rect.centerY() - point.y)
            return pointDistance(a).compareTo(pointDistance(b))
        }
    }
