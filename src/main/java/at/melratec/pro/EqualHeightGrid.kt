/*
 * Places visible children in equal columns and gives every child the height of the tallest one.
 * Measuring runs twice: first at the column width with free height to find the tallest child, then
 * again with that height exact.
 */
package at.melratec.pro

import android.content.Context
import android.view.View
import android.view.ViewGroup

class EqualHeightGrid(
    context: Context,
    private val columns: Int,
    private val gap: Int,
    private val rowGap: Int
) : ViewGroup(context) {
    private fun shown(): List<View> =
        (0 until childCount).map { getChildAt(it) }.filter { it.visibility != GONE }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val grid = MeasureSpec.getSize(widthMeasureSpec)
        // columns must be positive. With 1000 px, 20 px padding on each side, a 10 px gap and 3
        // columns, each column is (1000 - 40 - 20) / 3 = 313 px, and the spare pixel stays at the
        // right.
        val width = ((grid - paddingLeft - paddingRight - gap * (columns - 1)) / columns)
            .coerceAtLeast(0)
        val items = shown()
        val itemWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        var height = 0
        items.forEach {
            it.measure(itemWidth, unspecified)
            height = maxOf(height, it.measuredHeight)
        }
        items.forEach {
            it.measure(itemWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        }
        // Rounds up: 7 items in 3 columns give 3 rows. No visible items give 0 rows, so the height
        // is only the padding.
        val rows = (items.size + columns - 1) / columns
        setMeasuredDimension(
            grid,
            paddingTop + paddingBottom + height * rows + rowGap * (rows - 1).coerceAtLeast(0)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        shown().forEachIndexed { index, child ->
            val column = index % columns
            val row = index / columns
            val x = paddingLeft + column * (child.measuredWidth + gap)
            val y = paddingTop + row * (child.measuredHeight + rowGap)
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        }
    }
}
