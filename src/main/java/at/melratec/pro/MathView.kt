package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.view.View
import kotlin.math.ceil

/**
 * Rendert einen vorgelayouteten Formel-Rasterbaum in der übergebenen Tinte.
 * Höhe = natürliche Höhe.
 */
class MathView(
    context: Context,
    private val layout: MathLayout,
    private val ink: Int,
) : View(context) {
    init {
        // Rein dekorativ — für Screenreader ausgeblendet.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Parent constraints are never read. Rounds up and adds one pixel, so a layout 40.2 wide
     * measures 42 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Vorgaben des Elternteils ignorieren: die Formel misst immer ihre
        // natürliche Größe.
        setMeasuredDimension(
            ceil(layout.width).toInt() + 1,
            ceil(layout.height).toInt() + 1,
        )
    }

    override fun onDraw(canvas: Canvas) = layout.draw(canvas, ink)
}
