/*
 * Adapts a MathLayout to StageFormulaLayout, drawing it offset by anchor fractions of its size
 * with alpha scaled into the color.
 */
package at.melratec.pro.lernbilder

import android.graphics.Canvas
import at.melratec.pro.MathLayout

class StageMathLayout(private val math: MathLayout) : StageFormulaLayout {
    override val width: Float get() = math.width
    override val height: Float get() = math.height

    override fun draw(
        canvas: Canvas,
        x: Float,
        y: Float,
        color: Int,
        anchor: Anchor,
        alpha: Float
    ) {
        if (alpha <= 0.003f) return
        // Scales the color's own alpha byte, e.g. 0xFF with alpha 0.5 gives 128.
        val alphaValue =
            (((color ushr 24) * alpha.coerceAtMost(1f)) + 0.5f).toInt().coerceIn(0, 255)
        val save = canvas.save()
        canvas.translate(x - width * anchor.x, y - height * anchor.y)
        math.draw(canvas, (alphaValue shl 24) or (color and 0x00ffffff))
        canvas.restoreToCount(save)
    }
}
