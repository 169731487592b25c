package at.melratec.pro

/**
 * Chrome visibility driven by scroll movement: about 24px down hides it, 12px up reveals it.
 * Before the start, at the end or with accessibility it is always shown.
 */
class LessonChrome {
    var hidden = false
        private set

    private var travel = 0

    fun force(value: Boolean) {
        hidden = value
        travel = 0
    }

    /**
     * Returns whether the title/subway chrome is hidden after this scroll frame.
     */
    fun scroll(delta: Int, beyondStart: Boolean, atEnd: Boolean, accessibility: Boolean): Boolean {
        if (!beyondStart || atEnd || accessibility) {
            hidden = false
            travel = 0
            return false
        }
        // A change of direction restarts the count from this delta, so travel 20 followed by -5
        // becomes -5, not 15. Thresholds measure movement in one direction only.
        travel = if (delta > 0 && travel < 0 || delta < 0 && travel > 0) delta else travel + delta
        // Crossing a threshold resets travel, so the opposite move must add up its full distance
        // from zero.
        if (!hidden && travel >= 24) {
            hidden = true
            travel = 0
        } else if (hidden && travel <= -12) {
            hidden = false
            travel = 0
        }
        return hidden
    }
}
