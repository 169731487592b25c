/*
 * Draws one round stage badge whose look depends on Kind, with an icon centered on top. The icon
 * is chosen and tinted once in init: DONE always uses the check symbol, and the other kinds use
 * the given symbol. onDraw then paints the circle layers for the kind and sizes the icon to a
 * fixed dp box. The view does not measure itself, so its size comes from its layout, and the
 * circle fits the shorter side.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.View

/**
 * Stufen-Knoten auf dem Abenteuerpfad: gespielt = leuchtende Plakette in Chapter-Farbe mit
 * weißem Häkchen, gerade gespielt = hervorgehobener Ring, offen = ruhiger Ring mit Symbol.
 */
class TrailNode(
    context: Context,
    private val kind: Kind,
    symbol: Int,
    private val tint: Int,
    private val surface: Int,
    private val background: Int,
) : View(context) {

    /**
     * WAITING is an open stage, CURRENT is the stage just played, and DONE is a finished stage.
     */
    enum class Kind { WAITING, CURRENT, DONE }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val icon: Drawable

    init {
        // The !! throws if the drawable resource cannot be loaded.
        val source = context.getDrawable(if (kind == Kind.DONE) R.drawable.symbol_check else symbol)!!
        // mutate gives this view its own drawable state, so setting the tint here does not recolor
        // other users of the same resource.
        icon = source.mutate().apply {
            setTint(
                when (kind) {
                    Kind.DONE -> color(0xFFFFFF)
                    Kind.WAITING -> LearnPalette.alpha(tint, 0.8f)
                    Kind.CURRENT -> tint
                }
            )
        }
        // The badge is marked decorative, so accessibility services skip it.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        val density = resources.displayMetrics.density
        val cx = width / 2f
        val cy = height / 2f
        // The radius comes from the shorter side, so the circle stays inside a non-square view.
        val r = minOf(width, height) / 2f

        when (kind) {
            Kind.DONE -> {
                paint.style = Paint.Style.FILL
                paint.color = LearnPalette.alpha(tint, 0.30f)
                canvas.drawCircle(cx, cy, r, paint)
                paint.color = tint
                // The solid disc is inset 3dp, which leaves a 3dp translucent halo around it.
                canvas.drawCircle(cx, cy, r - 3f * density, paint)
            }
            Kind.CURRENT -> {
                paint.style = Paint.Style.FILL
                paint.color = background
                canvas.drawCircle(cx, cy, r, paint)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 3f * density
                paint.color = tint
                // A stroke is centered on its path, so a 3dp stroke at radius r-1.5dp puts its
                // outer edge exactly at r.
                canvas.drawCircle(cx, cy, r - 1.5f * density, paint)
            }
            Kind.WAITING -> {
                paint.style = Paint.Style.FILL
                paint.color = surface
                canvas.drawCircle(cx, cy, r, paint)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 2f * density
                paint.color = LearnPalette.alpha(tint, 0.45f)
                // A 2dp stroke inset by 1dp likewise keeps the ring flush with the outer edge.
                canvas.drawCircle(cx, cy, r - 1f * density, paint)
            }
        }

        // The icon box is 20dp wide for DONE and 22dp otherwise. Example: density 2 and not DONE
        // gives half = 22px, so the bounds form a 44px square around the center.
        val half = (if (kind == Kind.DONE) 20 else 22) * density / 2f
        icon.setBounds((cx - half).toInt(), (cy - half).toInt(), (cx + half).toInt(), (cy + half).toInt())
        icon.draw(canvas)
    }
}
