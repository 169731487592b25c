/*
 * Draws small line icons for learning media on a 24-unit grid that is scaled and centred in each
 * view, with an optional rounded tile behind the icon. learningMediaView builds a card with an
 * optional title, then either two circuit diagrams side by side or a vertical column of these
 * icons, then an optional caption. learningMediaFor picks the medium for one lesson block and
 * places that card in the night palette.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import kotlin.math.cos
import kotlin.math.sin

/** Gezeichnete Vektor-Symbole für Medien; Skaleneinteilung 24×24. */
private class MediaIcon(
    context: Context,
    private val kind: String,
    private val tile: Boolean,
    private val palette: MediaPalette,
) : View(context) {
    /**
     * Outline paint; its colour and stroke width are set again on every draw.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Fill paint, used both for the tile and for the filled parts of the icon, so its colour
     * changes partway through onDraw.
     */
    private val solid = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Kept as fields so onDraw allocates nothing; both are reset or set again before each use.
     */
    private val path = Path()
    private val box = RectF()

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        val d = resources.displayMetrics.density
        if (tile) {
            solid.color = palette.surface
            box.set(0f, 0f, width.toFloat(), height.toFloat())
            // The tile fills the whole view with 11dp corners and is drawn before the transform,
            // so it is not scaled.
            canvas.drawRoundRect(box, 11f * d, 11f * d, solid)
        }
        // Icon side in pixels. For example, at density 2 a 44dp view is 88px and the icon is 44px,
        // so the translate shifts it by 22px on each axis to centre it.
        val s = (if (kind == "arrow") 18f else 22f) * d
        // The saved count lets restoreToCount undo the translate and scale together.
        val save = canvas.save()
        canvas.translate((width - s) / 2f, (height - s) / 2f)
        canvas.scale(s / 24f, s / 24f)
        paint.color = palette.accent
        // The width is in grid units, so it scales with the icon: 1.8 × 44/24 ≈ 3.3px in the
        // example above.
        paint.strokeWidth = 1.8f
        // Recoloured only after the tile is drawn, so the tile keeps the surface colour.
        solid.color = palette.accent
        path.reset()
        // A kind not listed here draws only the tile, if there is one.
        when (kind) {
            "thermometer" -> {
                path.moveTo(10f, 14.5f); path.lineTo(10f, 4f)
                path.cubicTo(10f, 1.3f, 14f, 1.3f, 14f, 4f)
                path.lineTo(14f, 14.5f)
                canvas.drawPath(path, paint)
                canvas.drawCircle(12f, 18f, 4.2f, paint)
                canvas.drawCircle(12f, 18f, 2.4f, solid)
                // This filled bar joins the inside of the tube to the filled bulb.
                box.set(11.1f, 9f, 12.9f, 17f)
                canvas.drawRect(box, solid)
            }
            "battery" -> {
                // The body outline comes first, then the filled charge level inside it, then the
                // small terminal on the right.
                box.set(1.5f, 7f, 20f, 17f)
                canvas.drawRoundRect(box, 2.5f, 2.5f, paint)
                box.set(3.5f, 9f, 18f, 15f)
                canvas.drawRoundRect(box, 1f, 1f, solid)
                box.set(21f, 10f, 23f, 14f)
                canvas.drawRoundRect(box, 1f, 1f, solid)
            }
            "sun" -> {
                canvas.drawCircle(12f, 12f, 4.5f, paint)
                // Eight rays at 45° steps, each running from radius 7.5 to 10.5 around (12,12).
                // For example, i=2 gives π/2, a ray from (12,19.5) to (12,22.5). Canvas y grows
                // downward, so that ray points down.
                for (i in 0 until 8) {
                    val a = i * Math.PI / 4.0
                    path.moveTo((12 + cos(a) * 7.5).toFloat(), (12 + sin(a) * 7.5).toFloat())
                    path.lineTo((12 + cos(a) * 10.5).toFloat(), (12 + sin(a) * 10.5).toFloat())
                }
                canvas.drawPath(path, paint)
            }
            "arrow" -> {
                // The shaft runs down to (12,21), and both sides of the head end at that same tip.
                path.moveTo(12f, 3f); path.lineTo(12f, 21f)
                path.moveTo(5f, 14f); path.lineTo(12f, 21f); path.lineTo(19f, 14f)
                canvas.drawPath(path, paint)
            }
            "lightbulb" -> {
                path.moveTo(9f, 17f)
                path.cubicTo(9f, 14.5f, 5f, 12.5f, 5f, 8.5f)
                path.cubicTo(5f, 4.6f, 8.1f, 1.5f, 12f, 1.5f)
                path.cubicTo(15.9f, 1.5f, 19f, 4.6f, 19f, 8.5f)
                path.cubicTo(19f, 12.5f, 15f, 14.5f, 15f, 17f)
                path.close()
                canvas.drawPath(path, paint)
                // Without this reset, the second drawPath would draw the bulb outline again along
                // with the two base lines.
                path.reset()
                path.moveTo(9f, 20f); path.lineTo(15f, 20f)
                path.moveTo(10f, 23f); path.lineTo(14f, 23f)
                canvas.drawPath(path, paint)
            }
        }
        canvas.restoreToCount(save)
    }
}

/**
 * Shows a topic's medium with its title and caption: the switch circuit open and closed, where
 * revealed lights the closed one, or a chain of icons joined by downward arrows.
 */
fun MainActivity.learningMediaView(
    medium: LearningMedium,
    revealed: Boolean = true,
    palette: MediaPalette = MediaPalette.of(theme),
): View = column(16).apply {
    background = Design.rounded(palette.surface, dp(16), palette.lineStrong)
    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) }
    tag = "learning_media"
    // Joins only the non-empty parts. For example, title "A" with an empty caption gives "A". The
    // icons are hidden from accessibility, so this is the text spoken for the card.
    contentDescription = listOf(medium.title, medium.caption).filter { it.isNotEmpty() }.joinToString(". ")
    if (medium.title.isNotEmpty()) addView(text(medium.title, 17f, palette.ink, true))
    // Circuit media ignore the icon list. Width 0 with weight 1 splits the row equally, open
    // diagram first, then closed.
    if (medium.kind == "circuit") addView(row().apply {
        listOf(false, true).forEach { closed ->
            addView(LearningCircuitDiagramView(context, closed, revealed, palette), LinearLayout.LayoutParams(0, -2, 1f))
        }
    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
    else addView(column(8).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        background = Design.rounded(palette.wash, dp(12))
        // Arrows get a 24dp view with no tile; every other kind gets a 44dp tiled view.
        medium.icons.forEach { kind ->
            val size = dp(if (kind == "arrow") 24 else 44)
            addView(MediaIcon(context, kind, kind != "arrow", palette), LinearLayout.LayoutParams(size, size))
        }
    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
    if (medium.caption.isNotEmpty()) addView(text(medium.caption, 13f, palette.muted))
}

/** The medium of a lesson block's reading, shown once below the reading's last block. */
fun MainActivity.learningMediaFor(topic: Topic, index: Int, block: LessonBlock): View? {
    // Only the last block of a unit with a non-empty media ID gets a card; otherwise the result is
    // null.
    if (!block.lastInUnit || block.mediaID.isEmpty()) return null
    // An ID with no matching medium yields null rather than an error.
    val medium = topic.media.firstOrNull { it.id == block.mediaID } ?: return null
    // Always uses the night palette, whatever the theme, and tags the card with the block index.
    return learningMediaView(medium, palette = MediaPalette.night).apply { tag = "lesson_media_$index" }
}
