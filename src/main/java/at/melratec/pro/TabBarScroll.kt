/*
 * Tracks scroll travel to decide whether a tab bar hides; being at the top or in accessibility
 * mode always shows it.
 */
package at.melratec.pro

class TabBarScroll {
    var hidden = false
        private set
    private var travel = 0f

    fun update(delta: Float, atTop: Boolean, userScrolling: Boolean, accessibility: Boolean): Boolean {
        if (atTop || accessibility) {
            travel = 0f
            hidden = false
            return hidden
        }
        if (userScrolling && delta != 0f) {
            // A change of direction resets travel, so +20 then -5 leaves -5, not 15.
            if ((delta > 0f) != (travel > 0f)) travel = 0f
            travel += delta
            if (travel > 24f) {
                travel = 0f
                hidden = true
            } else if (travel < -12f) {
                travel = 0f
                hidden = false
            }
        }
        return hidden
    }
}
