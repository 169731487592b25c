/*
 * Rearranges the editor for one orientation. The task view goes to the top of details in landscape
 * or into taskSlot in portrait, and then the dock, the selection bar's stacking, the view's
 * landscape flag and its tag are updated.
 */
package at.melratec.pro

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

/** Moves the task view, the dock and the selection bar between portrait and landscape arrangements. */
class EditorRotation(
    val view: CircuitEditorLayout,
    private val taskSlot: FrameLayout,
    private val details: LinearLayout,
    private val task: View,
    private val dock: EditorDock,
    private val selection: EditorSelectionBar?
) {
    private var applied = false
    var landscape = false
        private set

    fun apply(value: Boolean) {
        // The first call always runs, even for portrait, because applied starts false; later calls
        // with an unchanged value do nothing.
        if (applied && value == landscape) return
        applied = true
        landscape = value
        (task.parent as? ViewGroup)?.removeView(task)
        if (value) details.addView(task, 0, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )) else taskSlot.addView(task, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        dock.apply(value)
        selection?.stacked = value
        view.landscape = value
        view.tag = if (value) "editor_landscape" else "editor_portrait"
    }
}
