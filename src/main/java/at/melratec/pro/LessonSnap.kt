package at.melratec.pro

/**
 * Snap offset for a unit after scrolling: none while a tall unit still fills the viewport,
 * otherwise the distance to its top or bottom edge, whichever is nearer. Accessibility gets no snap.
 */
object LessonSnap {
    fun delta(top: Int, height: Int, viewport: Int, accessibility: Boolean): Int? {
        if (accessibility || viewport <= 0) return null
        // The unit still reaches the viewport's bottom edge, so the view is not snapped.
        if (height > viewport && -top <= height - viewport) return null
        // With top -100 and height 300, the top is nearer, so the result is -100. With top -200,
        // the result is 100, to the bottom edge.
        return if (-top < height / 2) top else top + height
    }
}
