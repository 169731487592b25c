/*
 * Falls back to the plain LinearLayout row when it is not stacked or has fewer than two children.
 * When stacked, the title gets the full inner width and its natural height, and the other visible
 * children sit in one row below it. The bar's height is the padding plus the title height plus the
 * tallest row child.
 */
package at.melratec.pro

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout

/** Horizontal bar that, when stacked, places its first child above a row of the other visible children. */
class EditorSelectionBar(context: Context) : LinearLayout(context) {
    var stacked = false
        set(value) {
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!stacked || childCount < 2) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        val width = MeasureSpec.getSize(widthMeasureSpec)
        val title = getChildAt(0)
        title.measure(
            MeasureSpec.makeMeasureSpec(
                (width - paddingLeft - paddingRight).coerceAtLeast(0),
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )

        var trayHeight = 0
        for (index in 1 until childCount) {
            val view = getChildAt(index)
            if (view.visibility == GONE) continue
            // Row children are sized by their own layout width and height: fixed sizes are exact,
            // while MATCH_PARENT and WRAP_CONTENT, being negative, become UNSPECIFIED.
            view.measure(
                spec(view.layoutParams.width),
                spec(view.layoutParams.height)
            )
            trayHeight = maxOf(trayHeight, view.measuredHeight)
        }
        // The width always takes the spec's size, whatever the spec's mode.
        setMeasuredDimension(
            width,
            paddingTop + title.measuredHeight + trayHeight + paddingBottom
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (!stacked || childCount < 2) {
            super.onLayout(changed, left, top, right, bottom)
            return
        }

        val title = getChildAt(0)
        val titleTop = paddingTop
        title.layout(
            paddingLeft,
            titleTop,
            paddingLeft + title.measuredWidth,
            titleTop + title.measuredHeight
        )
        val rowTop = titleTop + title.measuredHeight
        // Recomputed from measured heights, giving the same tray height that onMeasure added.
        val trayHeight = (1 until childCount)
            .map(::getChildAt)
            .filter { it.visibility != GONE }
            .maxOfOrNull { it.measuredHeight } ?: 0
        var x = paddingLeft
        for (index in 1 until childCount) {
            val view = getChildAt(index)
            if (view.visibility == GONE) continue
            val params = view.layoutParams as? MarginLayoutParams
            val childLeft = x + (params?.leftMargin ?: 0)
            // Each row child is centred vertically in the row: a 32 px child in a 48 px row starts
            // 8 px below rowTop.
            val childTop = rowTop + (trayHeight - view.measuredHeight) / 2
            view.layout(
                childLeft,
                childTop,
                childLeft + view.measuredWidth,
                childTop + view.measuredHeight
            )
            // Children are packed left to right, each advancing by its left margin, width and
            // right margin, with no extra spacing.
            x = childLeft + view.measuredWidth +
                (params?.rightMargin ?: 0)
        }
    }

    private fun spec(size: Int): Int =
        if (size >= 0) MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
        else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
}
