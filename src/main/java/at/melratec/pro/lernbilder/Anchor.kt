package at.melratec.pro.lernbilder

/**
 * Relative alignment (0.0 = leading/top edge, 1.0 = trailing/bottom edge).
 * A few common anchors are provided as constants.
 */
class Anchor(
    val x: Float,
    val y: Float,
) {
    /**
     * Values are fractions of the box size, so 0.5 centres it. The constructor does not clamp
     * values outside 0..1.
     */
    companion object {
        val CENTER = Anchor(0.5f, 0.5f)
        val LEADING = Anchor(0f, 0.5f)
        val TRAILING = Anchor(1f, 0.5f)
        val TOP = Anchor(0.5f, 0f)
        val BOTTOM = Anchor(0.5f, 1f)
        val TOP_LEADING = Anchor(0f, 0f)
        val TOP_TRAILING = Anchor(1f, 0f)
        val BOTTOM_LEADING = Anchor(0f, 1f)
        val BOTTOM_TRAILING = Anchor(1f, 1f)
    }
}
