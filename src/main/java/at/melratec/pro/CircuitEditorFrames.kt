/*
 * Splits an editor area into five frames: header, canvas, dock, task and details. In landscape,
 * the dock is a left column and details a right column, with the header above the canvas between
 * them; the task frame is empty. In portrait, the frames stack from the top as header, task,
 * canvas, details and dock, and the canvas takes whatever height the others leave.
 */
package at.melratec.pro

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

data class CircuitEditorFrames(
    val header: EditorFrame,
    val canvas: EditorFrame,
    val dock: EditorFrame,
    val task: EditorFrame,
    val details: EditorFrame,
) {
    val all: List<EditorFrame> get() = listOf(header, canvas, dock, task, details)

    companion object {
        private fun scale(unit: Float, value: Int): Int = (value * unit).roundToInt()

        fun make(
            width: Int, height: Int, landscape: Boolean, headerHeight: Int,
            taskHeight: Int, detailsHeight: Int, dockHeight: Int,
            unit: Float = 1f,
            preferredCanvasHeight: Int = (200f * unit).roundToInt(),
        ): CircuitEditorFrames {
            val w = max(0, width); val h = max(0, height)
            if (landscape) {
                // The dock takes 13% of the width, held between 92 and 110 units; width 800 at
                // unit 1 gives 104. Details likewise give 232, capped to 230.
                val dockWidth = min(scale(unit, 110), max(scale(unit, 92), (w * 0.13f).roundToInt()))
                val detailsWidth = min(scale(unit, 230), max(scale(unit, 196), (w * 0.29f).roundToInt()))
                val boardWidth = max(0, w - dockWidth - detailsWidth)
                val top = min(h, max(scale(unit, 44), headerHeight))
                return CircuitEditorFrames(
                    EditorFrame(dockWidth, 0, boardWidth, top),
                    EditorFrame(dockWidth, top, boardWidth, h - top),
                    EditorFrame(0, 0, dockWidth, h),
                    EditorFrame.zero,
                    EditorFrame(dockWidth + boardWidth, 0, detailsWidth, h),
                )
            }

            // The header height is used as passed, not scaled by the unit.
            val top = min(h, headerHeight)
            val dock = min(max(0, h - top), dockHeight)
            var y = max(0, h - top - dock)
            val requestedTask = max(0, taskHeight)
            // Only up to 44 units of details are reserved while sizing the canvas; the full
            // details height is granted later from whatever is left.
            val detailsStrip = min(scale(unit, 44), max(0, detailsHeight))
            // The canvas gets at least 200 units, capped by the available height.
            val canvas = min(
                y,
                max(
                    scale(unit, 200),
                    min(preferredCanvasHeight, y - requestedTask - detailsStrip),
                ),
            )
            val task = min(max(0, y - canvas - detailsStrip), taskHeight); y = max(0, h - top - dock - task)
            // Example: h 800, header 56, dock 64, task 120, details 80. The canvas is sized at 200
            // and task gets 120, then details 80, leaving a 480-high canvas frame, because the
            // canvas absorbs all spare height.
            val details = min(max(0, y - canvas), detailsHeight); y -= details
            return CircuitEditorFrames(
                EditorFrame(0, 0, w, top),
                EditorFrame(0, top + task, w, y),
                EditorFrame(0, h - dock, w, dock),
                EditorFrame(0, top, w, task),
                EditorFrame(0, top + task + y, w, details),
            )
        }
    }
}
