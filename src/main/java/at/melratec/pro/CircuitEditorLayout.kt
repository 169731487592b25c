/*
 * Lays out five child views (header, circuit area, action row, task slot and a scrolling
 * details pane) at fixed child indices, using frames from CircuitEditorFrames. onMeasure computes
 * the frames twice and keeps the second result in frames, which onLayout then applies child by
 * child. The companion adopt re-parents an existing column's views into this structure, and its
 * add order is what keeps the index-based measure and layout in step.
 */
package at.melratec.pro

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.math.roundToInt

/**
 * Applies the editor frames to real views: header, circuit area, actions, task slot and details,
 * in this child order.
 */
class CircuitEditorLayout(context: Context) : ViewGroup(context) {
    /**
     * Set only by onMeasure and null until the first measure pass with five children; onLayout
     * does nothing while it is null.
     */
    private var frames: CircuitEditorFrames? = null

    /**
     * A new layout is requested only when the value actually changes, so assigning the same
     * orientation again costs nothing.
     */
    var landscape: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    private val unit: Float get() = resources.displayMetrics.density

    /**
     * Negative sizes from the frame calculation are clamped to zero, because an EXACTLY spec can't
     * carry a negative size.
     */
    private fun exact(size: Int): Int = MeasureSpec.makeMeasureSpec(size.coerceAtLeast(0), MeasureSpec.EXACTLY)

    /**
     * Measures at an exact width with unbounded height to get the view's preferred height; a GONE
     * view counts as 0 and is not measured at all.
     */
    private fun natural(view: View, width: Int): Int {
        if (view.visibility == GONE) return 0
        view.measure(exact(width), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        return view.measuredHeight
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        // With any other child count the view still reports its own size, but it measures no
        // children and leaves frames as it was.
        if (childCount != 5) return
        // Provisional pass with 52dp and 88dp placeholder heights, of which only the header width
        // is used; at density 2 these are 104px and 176px.
        val provisional = CircuitEditorFrames.make(width, height, landscape, (52f * unit).roundToInt(), 0, 0, (88f * unit).roundToInt(), unit)
        val header = natural(getChildAt(0), provisional.header.width)
        // In landscape all three heights are passed as 0; in portrait children 3, 2 and 4 are
        // measured at the full width.
        val task = if (landscape) 0 else natural(getChildAt(3), width)
        val dock = if (landscape) 0 else natural(getChildAt(2), width)
        val details = if (landscape) 0 else natural(getChildAt(4), width)
        frames = CircuitEditorFrames.make(width, height, landscape, header, task, details, dock, unit)
        // frames.all is indexed like the children, so frame i gives the exact size of child i.
        for ((index, frame) in frames!!.all.withIndex()) {
            getChildAt(index).measure(exact(frame.width), exact(frame.height))
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val current = frames ?: return
        if (childCount != 5) return
        for ((index, frame) in current.all.withIndex()) {
            getChildAt(index).layout(frame.x, frame.y, frame.x + frame.width, frame.y + frame.height)
        }
    }

    companion object {
        /**
         * Builds the editor's frame hierarchy from the children of [column]. The same views are
         * reused; only their containment changes.
         */
        fun adopt(
            column: LinearLayout,
            area: View,
            task: View,
            parts: LinearLayout,
            selection: EditorSelectionBar?,
        ): EditorRotation {
            val context = column.context
            // The children are copied before removeAllViews, since a view still attached to one
            // parent can't be added to another.
            val children = (0 until column.childCount).map { column.getChildAt(it) }
            column.removeAllViews()
            // area must be a child of column, because an index of -1 makes the subList calls below
            // throw.
            val areaIndex = children.indexOf(area)
            val header = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Every view above area except task goes into the header, at full width and
                // wrapped height.
                children.subList(0, areaIndex).filter { it !== task }.forEach {
                    addView(it, LinearLayout.LayoutParams(-1, -2))
                }
            }
            // The last child must be a LinearLayout or this cast throws; it becomes the action row
            // and is left out of details.
            val actions = children.last() as LinearLayout
            val details = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Views between area and the action row keep their own LinearLayout params where
                // they have them.
                children.subList(areaIndex + 1, children.lastIndex).forEach { child ->
                    val params = child.layoutParams as? LinearLayout.LayoutParams
                        ?: LinearLayout.LayoutParams(-1, -2)
                    addView(child, params)
                }
            }
            val taskSlot = FrameLayout(context).apply { clipChildren = true }
            val layout = CircuitEditorLayout(context)
            // This add order fixes the child indices 0 to 4 that onMeasure and onLayout depend on.
            layout.addView(header)
            layout.addView(area)
            layout.addView(actions)
            layout.addView(taskSlot)
            layout.addView(
                ScrollView(context).apply {
                    tag = "editor_details"
                    isVerticalScrollBarEnabled = false
                    addView(details, FrameLayout.LayoutParams(-1, -2))
                }
            )
            val dock = EditorDock(actions, parts)
            return EditorRotation(layout, taskSlot, details, task, dock, selection)
        }
    }
}
