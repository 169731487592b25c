@file:JvmName("WorkshopUIKt")

package at.melratec.pro

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal fun glyphPaint() = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    strokeWidth = 1.8f
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
}

// Draws the named glyph on a 24x24 grid; unknown names fall back to a plus sign.
internal fun drawGlyph(
    canvas: Canvas,
    name: String,
    paint: Paint,
    tint: Int,
) {
    // Colour and style are reset on every call, because branches switch the paint to FILL and a
    // reused paint would carry that into the next glyph.
    paint.color = tint
    paint.style = Paint.Style.STROKE
    when (name) {
        "more" -> {
            paint.style = Paint.Style.FILL
            listOf(5f, 12f, 19f).forEach { canvas.drawCircle(it, 12f, 1.6f, paint) }
        }
        "star", "starFilled" -> {
            if (name == "starFilled") paint.style = Paint.Style.FILL
            // Alternate outer and inner radius to form a five-pointed star.
            val path = Path()
            for (i in 0 until 10) {
                // i=0 gives -π/2, the top point (12, 2). Each step adds 36°, and even steps use
                // radius 10 for tips while odd steps use 4.5 for notches.
                val a = (-0.5 + i / 5.0) * PI
                val r = if (i % 2 == 0) 10.0 else 4.5
                val x = (12 + r * cos(a)).toFloat()
                val y = (12 + r * sin(a)).toFloat()
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()
            canvas.drawPath(path, paint)
        }
        "search" -> {
            canvas.drawCircle(10f, 10f, 6.5f, paint)
            canvas.drawLine(15f, 15f, 21f, 21f, paint)
        }
        "undo", "redo" -> {
            if (name == "redo") {
                // Mirrors horizontally so x maps to 24 − x. This transform is not undone here and
                // stays on the canvas after return.
                canvas.translate(24f, 0f)
                canvas.scale(-1f, 1f)
            }
            // Canvas angles run clockwise from 3 o'clock. Starting at 205° and sweeping 235° ends
            // at 80°, just left of bottom.
            canvas.drawArc(RectF(5f, 6f, 22f, 22f), 205f, 235f, false, paint)
            // The arrowhead's corner sits at (4, 12).
            val a = Path().apply { moveTo(4f, 4f); lineTo(4f, 12f); lineTo(12f, 12f) }
            canvas.drawPath(a, paint)
        }
        "folder" -> {
            val p = Path().apply {
                moveTo(3f, 6f); lineTo(10f, 6f); lineTo(12f, 9f); lineTo(21f, 9f)
                lineTo(21f, 21f); lineTo(3f, 21f); close()
            }
            canvas.drawPath(p, paint)
        }
        "pencil" -> {
            val p = Path().apply {
                moveTo(4f, 20f); lineTo(5f, 15.5f); lineTo(15.5f, 5f); lineTo(19f, 8.5f)
                lineTo(8.5f, 19f); close()
            }
            canvas.drawPath(p, paint)
            canvas.drawLine(13f, 7.5f, 16.5f, 11f, paint)
        }
        "copy" -> {
            canvas.drawRoundRect(RectF(8f, 3f, 20f, 15f), 2f, 2f, paint)
            canvas.drawRoundRect(RectF(4f, 8f, 16f, 21f), 2f, 2f, paint)
        }
        "trash" -> {
            canvas.drawLine(4f, 6f, 20f, 6f, paint)
            canvas.drawRect(7f, 6f, 17f, 21f, paint)
            canvas.drawLine(9f, 3f, 15f, 3f, paint)
            canvas.drawLine(10f, 10f, 10f, 17f, paint)
            canvas.drawLine(14f, 10f, 14f, 17f, paint)
        }
        "rotate" -> {
            canvas.drawArc(RectF(4f, 4f, 21f, 21f), 80f, 290f, false, paint)
            val arrow = Path().apply { moveTo(17f, 3f); lineTo(22f, 9f); lineTo(15f, 10f) }
            canvas.drawPath(arrow, paint)
        }
        "share" -> {
            val tray = Path().apply { moveTo(8f, 10f); lineTo(4f, 10f); lineTo(4f, 21f); lineTo(20f, 21f); lineTo(20f, 10f); lineTo(16f, 10f) }
            canvas.drawPath(tray, paint)
            canvas.drawLine(12f, 15f, 12f, 3f, paint)
            val up = Path().apply { moveTo(7f, 8f); lineTo(12f, 3f); lineTo(17f, 8f) }
            canvas.drawPath(up, paint)
        }
        "import" -> {
            val tray = Path().apply { moveTo(4f, 15f); lineTo(4f, 21f); lineTo(20f, 21f); lineTo(20f, 15f) }
            canvas.drawPath(tray, paint)
            canvas.drawLine(12f, 3f, 12f, 15f, paint)
            val arrow = Path().apply { moveTo(7f, 10f); lineTo(12f, 15f); lineTo(17f, 10f) }
            canvas.drawPath(arrow, paint)
        }
        "doc" -> {
            val p = Path().apply { moveTo(6f, 3f); lineTo(14f, 3f); lineTo(19f, 8f); lineTo(19f, 21f); lineTo(6f, 21f); close() }
            canvas.drawPath(p, paint)
            val fold = Path().apply {
                moveTo(14f, 3f); lineTo(14f, 8f); lineTo(19f, 8f)
            }
            canvas.drawPath(fold, paint)
            canvas.drawLine(9f, 13f, 16f, 13f, paint)
            canvas.drawLine(9f, 17f, 16f, 17f, paint)
        }
        "list" -> {
            listOf(6f, 12f, 18f).forEach {
                canvas.drawLine(9f, it, 21f, it, paint)
                // Only the bullet dot is filled. Switching back to STROKE keeps the next line
                // drawn as a stroke.
                paint.style = Paint.Style.FILL
                canvas.drawCircle(4.5f, it, 1.5f, paint)
                paint.style = Paint.Style.STROKE
            }
        }
        else -> {
            // Unknown names land here and draw a plus spanning 4 to 20 on both axes.
            canvas.drawLine(4f, 12f, 20f, 12f, paint)
            canvas.drawLine(12f, 4f, 12f, 20f, paint)
        }
    }
}
