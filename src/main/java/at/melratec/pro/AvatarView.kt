/*
 * Draws a circular avatar. A set photo is scaled into the largest centred circle; without one, a
 * tinted profile symbol on the wash colour fills it. A thin outline is drawn on top in both cases.
 * Setting photo updates the tag and redraws the view.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import kotlin.math.min

/** Circular learner avatar. */
class AvatarView(context: Context, private val wash: Int, accent: Int, stroke: Int) : View(context) {
    var photo: Bitmap? = null
        set(value) {
            field = value
            // The tag tells whether the photo or the placeholder is shown.
            tag = if (value == null) "avatar-placeholder" else "avatar-photo"
            invalidate()
        }
    private val clip = Path()
    private val picture = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = context.resources.displayMetrics.density
        color = stroke
    }
    private val person: Drawable = context.getDrawable(R.drawable.symbol_profile)!!.mutate().apply {
        setTint(accent)
    }

    override fun onDraw(canvas: Canvas) {
        // The circle uses the shorter side, so a 100 by 60 view gets a 30 px radius centred in the
        // view.
        val radius = min(width, height) / 2f
        clip.reset()
        clip.addCircle(width / 2f, height / 2f, radius, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)
        photo?.let {
            target.set(width / 2f - radius, height / 2f - radius, width / 2f + radius, height / 2f + radius)
            canvas.drawBitmap(it, null, target, picture)
        } ?: run {
            canvas.drawColor(wash)
            // The inset is a quarter of the diameter, measured from the view edges; a 96 px circle
            // gives a 24 px inset.
            val inset = (radius * 2 * 0.25f).toInt()
            person.setBounds(inset, inset, width - inset, height - inset)
            person.draw(canvas)
        }
        canvas.restore()
        // Drawn after restore so the outline is not clipped. It is pulled in by half the stroke
        // width so the whole stroke stays inside the circle.
        canvas.drawCircle(width / 2f, height / 2f, radius - outline.strokeWidth / 2f, outline)
    }

    private val target = RectF()

    init {
        tag = "avatar-placeholder"
    }
}
