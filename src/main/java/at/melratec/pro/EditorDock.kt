/*
 * Keeps one LinearLayout of tool views and, on each orientation switch, swaps the scroll container
 * wrapping it at the same index inside column: a HorizontalScrollView for the row, a ScrollView
 * for the column. Every child added to parts later is restyled by tile for the current mode. apply
 * restyles the existing children, so sizes and gaps follow the landscape flag.
 */
package at.melratec.pro

import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.math.roundToInt

/**
 * Hosts the editor tools once and moves them between the portrait row and the
 * landscape column. The same views are reused in both arrangements.
 */
class EditorDock(
    private val column: LinearLayout,
    private val parts: LinearLayout
) {
    /**
     * parts must start inside a HorizontalScrollView, or this cast throws while the dock is built.
     */
    private val horizontal = parts.parent as HorizontalScrollView
    private val vertical = ScrollView(column.context).apply {
        isVerticalScrollBarEnabled = false
        tag = "editor_dock_vertical"
    }
    private val density = column.resources.displayMetrics.density
    private var landscape = false

    init {
        parts.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                if (child != null) tile(child)
            }

            override fun onChildViewRemoved(parent: View?, child: View?) = Unit
        })
    }

    private fun tile(view: View) {
        val source = view.layoutParams as? LinearLayout.LayoutParams ?: return
        val gap = (6 * density).roundToInt()
        // Portrait tiles are 86 dp wide, e.g. 172 px at density 2 with a 12 px right gap.
        // Landscape tiles span the column with the gap below instead. Views without LinearLayout
        // params are left untouched.
        val width = if (landscape) ViewGroup.LayoutParams.MATCH_PARENT else (86 * density).roundToInt()
        view.layoutParams = LinearLayout.LayoutParams(width, source.height).apply {
            if (landscape) bottomMargin = gap else rightMargin = gap
        }
    }

    fun apply(value: Boolean) {
        landscape = value
        val target = if (value) vertical else horizontal
        if (parts.parent !== target) {
            val currentParent = parts.parent as ViewGroup
            val index = column.indexOfChild(currentParent)
            currentParent.removeView(parts)
            column.removeView(currentParent)
            target.addView(parts)
            // The landscape wrapper gets height 0 and weight 1, so it takes the leftover height of
            // column and scrolls inside it; the portrait wrapper only wraps its content.
            column.addView(
                target,
                index,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    if (value) 0 else ViewGroup.LayoutParams.WRAP_CONTENT,
                    if (value) 1f else 0f
                )
            )
        }
        parts.orientation = if (value) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        for (index in 0 until parts.childCount) tile(parts.getChildAt(index))
    }
}
