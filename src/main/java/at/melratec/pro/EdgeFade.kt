package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

/**
 * Draws a vertical fade from the fill colour at the top to transparent at the bottom.
 * Never intercepts touches.
 */
class EdgeFade(context: Context, private val fill: Int) : View(context) {

    private val paint = Paint()
    private var shader: LinearGradient? = null

    /** Pixels, from the top, that remain fully opaque before the fade starts. */
    var solid: Int = 0
        set(value) { field = value; shader = null; invalidate() }

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false
    }

    /**
     * The cached gradient depends on height through its end point and its solid stop, so a size
     * change drops it.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { shader = null }

    override fun onDraw(canvas: Canvas) {
        if (height <= 0) return
        // Built on first draw and reused. solid/height is clamped to 0..1, so solid 50 on height
        // 200 starts the fade at 0.25.
        val s = shader ?: LinearGradient(
            0f, 0f, 0f, height.toFloat(),
            intArrayOf(fill, fill, fill and 0x00FFFFFF),
            floatArrayOf(0f, (solid.toFloat() / height).coerceIn(0f, 1f), 1f),
            Shader.TileMode.CLAMP
        ).also { shader = it; paint.shader = it }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }
}
