/*
 * Lays out a math expression tree as a flat list of positioned glyphs and stroked paths, caches
 * the result, and replays it onto a Canvas. `of` clamps the font size, checks an LruCache keyed by
 * expression, size and density, and on a miss runs Builder. Builder recurses over the MathExpr
 * variants, turning each into a Box whose marks use a top-left origin with y pointing down. A
 * parent places its children by copying their marks with an offset. The companion's Paint objects
 * and the `bounds` Rect are shared by every layout and changed on each measure or draw call.
 */
package at.melratec.pro

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.util.LruCache
import kotlin.math.max
import kotlin.math.min

/** A cached layout of text-like math marks for one formula. */
class MathLayout private constructor(
    val width: Float,
    val height: Float,
    val baseline: Float,
    private val marks: List<Mark>,
) {
    /** Draws text/stroke marks in the provided color while preserving the authored layout. */
    fun draw(canvas: Canvas, color: Int) {
        // Mark coordinates are already final within the layout, so the canvas origin is the
        // layout's top-left corner. Each Glyph's y is the text baseline, which is what drawText
        // expects.
        for (mark in marks) when (mark) {
            is Mark.Glyph -> {
                // Size and color are set again for every mark because the two text paints are
                // shared by all marks and all layouts.
                val paint = if (mark.italic) italicPaint else uprightPaint
                paint.textSize = mark.size
                paint.color = color
                canvas.drawText(mark.text, mark.x, mark.y, paint)
            }
            is Mark.Stroke -> {
                strokePaint.strokeWidth = mark.width
                strokePaint.color = color
                canvas.drawPath(mark.path, strokePaint)
            }
        }
    }

    /** Internal sized box used while composing nested expressions. */
    private class Box(
        val width: Float,
        val height: Float,
        val baseline: Float,
        val marks: List<Mark>,
    ) {
        /**
         * Returns the box's own list when there is no offset. Otherwise every mark is copied with
         * the offset added.
         */
        fun shifted(x: Float = 0f, y: Float = 0f): List<Mark> = if (x == 0f && y == 0f) marks else marks.map { it.shifted(x, y) }
    }

    /** Cached drawing command emitted by the internal builder. */
    private sealed class Mark {
        abstract fun shifted(x: Float, y: Float): Mark
        class Glyph(val text: String, val italic: Boolean, val size: Float, val x: Float, val y: Float) : Mark() {
            override fun shifted(x: Float, y: Float) = Glyph(text, italic, size, this.x + x, this.y + y)
        }
        class Stroke(val path: Path, val width: Float) : Mark() {
            /**
             * The Path is copied before offset() because offset changes the path in place. The
             * child box's marks therefore stay unchanged.
             */
            override fun shifted(x: Float, y: Float) = Stroke(Path(path).also { it.offset(x, y) }, width)
        }
    }

    /**
     * Cache hits depend on MathExpr's own equals and hashCode together with exact float equality
     * of size and density.
     */
    private data class Key(val expression: MathExpr, val size: Float, val density: Float)

    companion object {
        private val serif = Typeface.SERIF
        private val serifItalic = Typeface.create(Typeface.SERIF, Typeface.ITALIC)
        private val uprightPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { typeface = serif }
        private val italicPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { typeface = serifItalic }
        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        private val measurePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        private val bounds = Rect()
        private val cache = LruCache<Key, MathLayout>(128)

        /** Returns a layout for [expression], reusing an identical layout at the same density and size. */
        fun of(expression: MathExpr, fontSize: Float, density: Float): MathLayout {
            // A non-finite or non-positive size falls back to 22 dp; any other size is clamped to
            // 6..256 dp. With density 2, NaN gives 44, 10 gives 12, and 1000 gives 512.
            val size = if (!fontSize.isFinite() || fontSize <= 0f) 22f * density else minOf(256f * density, maxOf(6f * density, fontSize))
            val key = Key(expression, size, density)
            // On a hit the same MathLayout instance is returned to every caller.
            cache[key]?.let { return it }
            val result = Builder(density).build(expression, size)
            return MathLayout(result.width, result.height, result.baseline, result.marks).also { cache.put(key, it) }
        }
    }

    /**
     * Every Box's baseline is measured down from its top edge, which sits at y = 0.
     */
    private class Builder(private val density: Float) {
        fun build(expression: MathExpr, size: Float): Box = when (expression) {
            is MathExpr.Atom -> glyph(expression.value, size, expression.style == MathExpr.Style.VARIABLE)
            is MathExpr.Row -> row(expression.values.map { build(it, size) }, size * 0.12f)
            is MathExpr.Fraction -> {
                // Both parts are laid out at 90% of the size. At size 20 they use 18, with gap
                // 3.2, a bar of at least 0.9, and 2.4 of padding on each side.
                val childSize = size * 0.9f
                val num = build(expression.numerator, childSize)
                val den = build(expression.denominator, childSize)
                val gap = size * 0.16f
                val stroke = thin(size * 0.045f)
                val w = maxOf(num.width, den.width) + size * 0.12f * 2f
                // The bar's centre lies one gap plus half a stroke below the numerator. The
                // denominator starts the same distance below the centre.
                val lineY = num.height + gap + stroke / 2f
                val marks = mutableListOf<Mark>()
                marks += num.shifted((w - num.width) / 2f)
                marks += den.shifted((w - den.width) / 2f, lineY + stroke / 2f + gap)
                marks += line(listOf(stroke / 2f to lineY, w - stroke / 2f to lineY), stroke)
                // The baseline is set 0.25 × size below the bar, so the bar sits above the
                // baseline of any row the fraction joins.
                Box(w, lineY + stroke / 2f + gap + den.height, lineY + size * 0.25f, marks)
            }
            is MathExpr.Script -> {
                val base = build(expression.base, size)
                val lower = expression.lower?.let { build(it, size * 0.68f) }
                val upper = expression.upper?.let { build(it, size * 0.68f) }
                // A superscript's bottom sits 0.35 × size above the base's baseline. If the
                // superscript is taller than that, upperTop goes negative.
                val raise = base.baseline - size * 0.35f
                // A subscript's baseline sits 0.2 × size below the base's baseline. Its top is
                // found by subtracting its own baseline.
                val drop = base.baseline + size * 0.2f - (lower?.baseline ?: 0f)
                val upperTop = if (upper == null) 0f else raise - upper.height
                val lowerTop = if (lower == null) 0f else drop
                // When both scripts are present, the subscript is pushed down if needed so at
                // least 0.12 × size separates it from the superscript.
                val movedLower = if (upper != null && lower != null) maxOf(lowerTop, upperTop + upper.height + size * 0.12f) else lowerTop
                val top = min(0f, upperTop)
                val bottom = max(base.height, if (lower == null) 0f else movedLower + lower.height)
                // A negative top means the superscript rises above the base. Every part is shifted
                // down by that amount so the box again starts at y = 0.
                val shift = -top
                val x = base.width + size * 0.04f
                val marks = base.shifted(y = -top).toMutableList()
                if (upper != null) marks += upper.shifted(x, upperTop + shift)
                if (lower != null) marks += lower.shifted(x, movedLower + shift)
                val width = x + max(lower?.width ?: 0f, upper?.width ?: 0f)
                Box(width, bottom - top, base.baseline + shift, marks)
            }
            is MathExpr.Root -> {
                val value = build(expression.value, size)
                val index = size * 0.72f
                val pad = size * 0.12f
                val top = pad
                val h = value.height + pad
                val radicalWidth = index + value.width + pad
                val stroke = thin(size * 0.045f)
                // The points trace a short tick, a descent to near the bottom, a rise to pad/2,
                // and a bar running across the full width. The radicand is moved right by the
                // index width and down by the pad.
                val radical = line(listOf(size * 0.04f to h * 0.58f, size * 0.18f to h * 0.47f, size * 0.36f to h * 0.9f, size * 0.65f to pad / 2f, radicalWidth to pad / 2f), stroke)
                Box(radicalWidth, h, value.baseline + top, value.shifted(x = index, y = top) + radical)
            }
            is MathExpr.Fenced -> fenced(build(expression.value, size), expression.left, expression.right, size)
            is MathExpr.Function -> {
                val name = glyph(expression.name, size, false)
                val args = fenced(build(expression.value, size), "(", ")", size)
                row(listOf(name, args), size * 0.08f)
            }
            is MathExpr.Differential -> row(listOf(glyph("d", size, false), build(expression.value, size)), size * 0.04f)
            is MathExpr.Application -> row(listOf(build(expression.base, size), fenced(build(expression.value, size), "(", ")", size)), size * 0.04f)
            is MathExpr.Accent -> {
                val body = build(expression.value, size)
                val accentHeight = size * 0.28f
                // The width is at least 0.45 × size so the accent stays visible over narrow
                // bodies. The body is centred within that width.
                val width = max(body.width, size * 0.45f)
                // The body moves down by accentHeight to make room above it. HAT draws a chevron,
                // and any other kind draws a right-pointing arrow.
                val marks = body.shifted((width - body.width) / 2f, accentHeight) + if (expression.kind == MathExpr.AccentKind.HAT) {
                    line(listOf(size * 0.04f to accentHeight * 0.72f, width / 2f to accentHeight * 0.16f, width - size * 0.04f to accentHeight * 0.72f), thin(size * 0.04f))
                } else {
                    val path = Path()
                    path.moveTo(size * 0.04f, accentHeight * 0.5f)
                    path.lineTo(width - size * 0.04f, accentHeight * 0.5f)
                    path.moveTo(width - size * 0.22f, accentHeight * 0.1f)
                    path.lineTo(width - size * 0.04f, accentHeight * 0.5f)
                    path.lineTo(width - size * 0.22f, accentHeight * 0.9f)
                    Mark.Stroke(path, thin(size * 0.04f))
                }
                Box(width, body.height + accentHeight, body.baseline + accentHeight, marks)
            }
            is MathExpr.Lines -> {
                val lines = expression.values.map { build(it, size) }
                val marks = mutableListOf<Mark>()
                var y = 0f
                for (line in lines) {
                    marks += line.shifted(y = y)
                    // The 0.4 × size gap is added after every line, and the box height removes the
                    // last one. An empty list gives width 0, height 0 and baseline 0.
                    y += line.height + size * 0.4f
                }
                // The block's baseline is that of its first line.
                Box(lines.maxOfOrNull { it.width } ?: 0f, max(0f, y - size * 0.4f), lines.firstOrNull()?.baseline ?: 0f, marks)
            }
        }

        private fun glyph(value: String, size: Float, italic: Boolean): Box {
            // This writes to the shared measurePaint and bounds. The measured values must be read
            // before any other glyph call.
            val paint = measurePaint.apply { typeface = if (italic) serifItalic else serif; textSize = size }
            val advance = paint.measureText(value)
            paint.getTextBounds(value, 0, value.length, bounds)
            // Ink extending left of the origin widens the box, and the glyph is drawn at -left so
            // that ink starts at x = 0.
            val left = min(0f, bounds.left.toFloat())
            val right = max(advance, bounds.right.toFloat())
            // Ascent and descent are raised to at least 0.891 and 0.216 × size, so small glyphs
            // share a common line height. At size 20 the box is at least 17.82 + 4.32 = 22.14
            // tall.
            val top = max(size * 0.891f, -bounds.top.toFloat())
            val bottom = max(size * 0.216f, bounds.bottom.toFloat())
            return Box(right - left, top + bottom, top, listOf(Mark.Glyph(value, italic, size, -left, top)))
        }

        private fun row(boxes: List<Box>, spacing: Float): Box {
            // Baselines are aligned: the row's baseline is the largest child baseline, and its
            // depth below that is the largest child depth. Each child moves down by the difference
            // from its own baseline.
            val baseline = boxes.maxOfOrNull { it.baseline } ?: 0f
            val descent = boxes.maxOfOrNull { it.height - it.baseline } ?: 0f
            var x = 0f
            val marks = mutableListOf<Mark>()
            for (box in boxes) {
                marks += box.shifted(x = x, y = baseline - box.baseline)
                x += box.width + spacing
            }
            // The spacing added after the last child is removed. An empty row ends with x = 0 and
            // gets width 0 rather than -spacing.
            return Box(max(0f, x - spacing), baseline + descent, baseline, marks)
        }

        private fun line(points: List<Pair<Float, Float>>, width: Float): Mark {
            val path = Path()
            points.forEachIndexed { index, (x, y) -> if (index == 0) path.moveTo(x, y) else path.lineTo(x, y) }
            return Mark.Stroke(path, width)
        }

        /**
         * Strokes never get thinner than 0.75 dp in pixels, however small the size.
         */
        private fun thin(value: Float) = max(density * 0.75f, value)

        private fun fenced(value: Box, left: String, right: String, size: Float): Box {
            val pad = size * 0.28f
            val gap = size * 0.07f
            // The height gains 0.1 × size, and the content is moved down 0.05 × size, leaving
            // equal margins above and below.
            val height = value.height + size * 0.1f
            // Each side has a pad-wide delimiter and a gap, so the total width is content + 2 ×
            // (pad + gap).
            val leftWidth = pad + gap
            val marks = value.shifted(x = leftWidth, y = size * 0.05f).toMutableList()
            val rightX = leftWidth + value.width + gap
            marks += delimiter(left, x = 0f, width = pad, height = height, stroke = thin(size * 0.04f))
            marks += delimiter(right, x = rightX, width = pad, height = height, stroke = thin(size * 0.04f))
            return Box(rightX + pad, height, value.baseline + size * 0.05f, marks)
        }

        private fun delimiter(value: String, x: Float, width: Float, height: Float, stroke: Float): Mark {
            val path = Path()
            // The ends are inset by half the stroke so round caps stay inside the box height.
            val top = stroke / 2f
            val bottom = height - stroke / 2f
            when (value) {
                "(" -> { path.moveTo(x + width, top); path.cubicTo(x - width * 0.18f, height * 0.18f, x - width * 0.18f, height * 0.82f, x + width, bottom) }
                ")" -> { path.moveTo(x, top); path.cubicTo(x + width * 1.18f, height * 0.18f, x + width * 1.18f, height * 0.82f, x, bottom) }
                "|" -> { path.moveTo(x + width / 2f, top); path.lineTo(x + width / 2f, bottom) }
                else -> {
                    // Any other delimiter is drawn as a square bracket; only "[" opens to the right.
                    val inside = if (value == "[") x else x + width
                    val outside = if (value == "[") x + width else x
                    path.moveTo(outside, top); path.lineTo(inside, top); path.lineTo(inside, bottom); path.lineTo(outside, bottom)
                }
            }
            return Mark.Stroke(path, stroke)
        }
    }
}
