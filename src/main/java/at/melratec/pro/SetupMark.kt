/*
 * Draws a decorative emblem centred in the view: a dashed square tilted −9°, a solid square tilted
 * 24°, and a blue tile tilted −7° carrying a white bolt. Shape sizes are fixed dp multiples and do
 * not depend on the view size, so in a small view the outer squares are cut off at the edges. The
 * view is hidden from accessibility services.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View

/** Emblem: a dashed and a solid rotated square behind a filled tile with a bolt. */
class SetupMark(context: Context, private val line: Int) : View(context) {
    private val density = context.resources.displayMetrics.density
    private val dashed = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = density; color = line
        pathEffect = DashPathEffect(floatArrayOf(4f * density, 4f * density), 0f)
    }
    private val solid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = density; color = line
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = color(0x2359E8) }
    /**
     * mutate gives this view its own drawable state, so the white tint does not reach other users
     * of the same resource. checkNotNull makes construction fail if the drawable cannot be loaded.
     */
    private val bolt: Drawable =
        checkNotNull(context.getDrawable(R.drawable.symbol_bolt)).mutate().apply {
            setTint(color(0xFFFFFF))
        }
    private val rect = RectF()

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        // Rotates about the view centre and draws a size × size rounded square there. The
        // save/restore pair keeps one rotation from carrying over into the next shape.
        fun square(size: Float, degrees: Float, paint: Paint) {
            canvas.save()
            canvas.rotate(degrees, width / 2f, height / 2f)
            rect.set(width / 2f - size / 2, height / 2f - size / 2,
                width / 2f + size / 2, height / 2f + size / 2)
            canvas.drawRoundRect(rect, 28 * density, 28 * density, paint)
            canvas.restore()
        }
        square(112 * density, -9f, dashed)
        square(86 * density, 24f, solid)
        canvas.save()
        canvas.rotate(-7f, width / 2f, height / 2f)
        rect.set(width / 2f - 32 * density, height / 2f - 32 * density,
            width / 2f + 32 * density, height / 2f + 32 * density)
        canvas.drawRoundRect(rect, 18 * density, 18 * density, fill)
        // The bolt fills 34 dp in the middle of the 64 dp tile. It turns with the tile because it
        // is drawn before the restore.
        val inset = (17 * density).toInt()
        bolt.setBounds(width / 2 - inset, height / 2 - inset,
            width / 2 + inset, height / 2 + inset)
        bolt.draw(canvas)
        canvas.restore()
    }
}
