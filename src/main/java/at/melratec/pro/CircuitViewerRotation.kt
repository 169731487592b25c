package at.melratec.pro

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.math.roundToInt

/**
 * Splits the viewer across the screen when it is rotated to landscape: the panel
 * holding the plot surface (`scope_plot`) moves into a side column beside the
 * controls. Portrait keeps the original stacked layout.
 */
class CircuitViewerRotation(private val column: LinearLayout) {
    private val context = column.context
    private val side = ScrollView(context).apply {
        isVerticalScrollBarEnabled = false
        tag = "viewer_side"
        visibility = View.GONE
    }
    /**
     * The column is added as a child here, so it must not already have a parent when this is
     * constructed.
     */
    val view: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        tag = "viewer_portrait"
        // Width 0 with weight 1 lets the column take whatever width the side column leaves.
        addView(column, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        // The side column is 280 dp converted to pixels, so at density 2.0 it is 560 px wide.
        addView(side, LinearLayout.LayoutParams((280 * context.resources.displayMetrics.density).roundToInt(), ViewGroup.LayoutParams.MATCH_PARENT))
    }
    // First child of the column whose subtree holds the `scope_plot` view; it moves to the side in landscape.
    private val panel: View? = (0 until column.childCount).map { column.getChildAt(it) }
        .firstOrNull { child -> child is ViewGroup && tree(child).any { it.tag == "scope_plot" } }
    // Position of the panel in the column before it moved to the side, so portrait restores it there.
    private var panelIndex = -1

    /**
     * Walks depth-first and lazily, so the `any` in `panel` stops at the first match.
     */
    private fun tree(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) repeat(v.childCount) { yieldAll(tree(v.getChildAt(it))) }
    }

    /** Re-flow for the current configuration. Idempotent. */
    fun apply(landscape: Boolean) {
        // Without a matching panel, only the tag changes.
        panel?.let { spatial ->
            if (landscape && spatial.parent == column) {
                // A view can have only one parent, so it is removed before being added elsewhere.
                panelIndex = column.indexOfChild(spatial)
                column.removeView(spatial); side.addView(spatial, FrameLayout.LayoutParams(-1, -2))
                side.visibility = View.VISIBLE
            } else if (!landscape && spatial.parent == side) {
                side.removeView(spatial); column.addView(spatial, minOf(panelIndex, column.childCount), LinearLayout.LayoutParams(-1, -2))
                side.visibility = View.GONE
            }
        }
        view.tag = if (landscape) "viewer_landscape" else "viewer_portrait"
    }
}
