/*
 * Draws a flag as three equal horizontal stripes. onDraw clips the canvas to a rounded rectangle
 * covering the whole view and fills each stripe. It then restores the canvas and strokes the
 * outline along the same rectangle. Only the exact code "AT" selects the first colour set.
 */
package at.melratec.pro

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * Nationsflagge für die Länderzeile als Vektorgrafik: rot-weiß-rot für Österreich,
 * sonst schwarz-rot-gold.
 *
 * Ecken leicht abgerundet, dazu eine feine Umrandung.
 */
@SuppressLint("ViewConstructor")
class FlagView(context: Context, country: String) : View(context) {

    // Wiederverwendet statt pro Frame allokiert.
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val outline = android.graphics.Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Half a dp wide, so the outline looks the same on every screen density.
        style = Paint.Style.STROKE; strokeWidth = 0.5f * context.resources.displayMetrics.density
        color = 0x33000000.toInt()
    }
    private val rect = RectF()
    private val clip = Path()

    private val stripes = if (country == "AT") {
        intArrayOf(color(0xDF3040), color(0xFFFFFF), color(0xDF3040))
    } else {
        intArrayOf(color(0x20242B), color(0xD23C3C), color(0xE4B749))
    }

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        val radius = 2f * resources.displayMetrics.density
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        // Alle drei Streifen nur innerhalb der abgerundeten Form zeichnen.
        clip.reset(); clip.addRoundRect(rect, radius, radius, Path.Direction.CW)
        canvas.save(); canvas.clipPath(clip)
        // Each stripe gets a third of the height. For example, at 30 px the stripes span 0–10,
        // 10–20 and 20–30.
        val third = height / 3f
        stripes.forEachIndexed { index, fill ->
            paint.color = fill
            canvas.drawRect(0f, index * third, width.toFloat(), (index + 1) * third, paint)
        }
        // Restores before stroking so the clip path does not cut into the outline.
        canvas.restore()
        canvas.drawRoundRect(rect, radius, radius, outline)
    }
}
