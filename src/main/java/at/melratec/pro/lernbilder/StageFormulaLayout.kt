package at.melratec.pro.lernbilder

import android.graphics.Canvas

/** Measured formula that can be drawn relative to an anchor. */
interface StageFormulaLayout {
    val width: Float
    val height: Float
    /**
     * x and y give the point where the anchor fraction of the box lands. alpha scales the colour's
     * own alpha.
     */
    fun draw(
        canvas: Canvas,
        x: Float,
        y: Float,
        color: Int,
        anchor: Anchor,
        alpha: Float
    )
}
