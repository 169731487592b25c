/*
 * Records drawing calls as SVG element markup instead of pixels. A private matrix, pushed and
 * popped by save and restore, stands in for the canvas transform and is applied to each coordinate
 * as it is written. Lines, rectangles, ovals and arcs become a Path that drawPath flattens into
 * straight segments, while circles and text get their own elements. body returns the collected
 * elements without an enclosing svg root.
 */
package at.melratec.pro

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF

import java.util.Locale

class SvgCanvas(private val w: Int, private val h: Int) : Canvas() {
    private val body = StringBuilder()
    private val matrix = Matrix()
    /**
     * Holds copies saved by save. restore pops the newest, and a restore with nothing saved leaves
     * the matrix unchanged.
     */
    private val stack = ArrayList<Matrix>()
    private val point = FloatArray(2)
    private val box = RectF()

    /**
     * No bitmap backs this canvas, so the size comes from the constructor.
     */
    override fun getWidth() = w
    override fun getHeight() = h
    override fun save(): Int {
        stack += Matrix(matrix)
        return stack.size
    }
    override fun restore() {
        if (stack.isNotEmpty()) matrix.set(stack.removeAt(stack.lastIndex))
    }
    /**
     * Pre-multiplying applies the newest call to local coordinates first, as Canvas does: after
     * translate(10, 0) then scale(2, 2), point (1, 0) lands at (12, 0).
     */
    override fun translate(dx: Float, dy: Float) { matrix.preTranslate(dx, dy) }
    override fun scale(sx: Float, sy: Float) { matrix.preScale(sx, sy) }
    override fun rotate(degrees: Float) { matrix.preRotate(degrees) }
    override fun concat(matrix: Matrix?) { matrix?.let { this.matrix.preConcat(it) } }

    /**
     * Covers the whole w by h area in output space and ignores the matrix; alpha goes into a
     * separate fill-opacity.
     */
    override fun drawColor(color: Int) {
        body.append("""<rect x="0" y="0" width="$w" height="$h" fill="${hex(color)}"${opacity(color, "fill-opacity")}/>""").append('\n')
    }
    override fun drawPaint(paint: Paint) = drawColor(paint.color)
    override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) =
        drawPath(Path().apply { moveTo(startX, startY); lineTo(stopX, stopY) }, paint)
    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) =
        drawPath(Path().apply { addRect(left, top, right, bottom, Path.Direction.CW) }, paint)
    override fun drawRect(rect: RectF, paint: Paint) = drawRect(rect.left, rect.top, rect.right, rect.bottom, paint)
    override fun drawRect(r: Rect, paint: Paint) = drawRect(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat(), paint)
    override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) =
        drawPath(Path().apply { addRoundRect(rect, rx, ry, Path.Direction.CW) }, paint)
    override fun drawOval(oval: RectF, paint: Paint) =
        drawPath(Path().apply { addOval(oval, Path.Direction.CW) }, paint)
    /**
     * With useCenter the path starts at the oval center and is closed, giving a wedge; otherwise
     * arcTo starts a fresh contour at the arc's first point.
     */
    override fun drawArc(oval: RectF, startAngle: Float, sweepAngle: Float, useCenter: Boolean, paint: Paint) {
        drawPath(Path().apply {
            if (useCenter) moveTo(oval.centerX(), oval.centerY())
            arcTo(oval, startAngle, sweepAngle, !useCenter)
            if (useCenter) close()
        }, paint)
    }
    override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
        point[0] = cx; point[1] = cy
        matrix.mapPoints(point)
        body.append("""<circle cx="${n(point[0])}" cy="${n(point[1])}" r="${n(matrix.mapRadius(radius))}" ${style(paint)}/>""").append('\n')
    }
    /**
     * count is a number of floats, not points. Each complete x,y pair becomes a filled circle as
     * wide as the stroke, and an odd trailing value is skipped.
     */
    override fun drawPoints(pts: FloatArray, offset: Int, count: Int, paint: Paint) {
        var i = offset
        while (i + 1 < offset + count) {
            drawCircle(pts[i], pts[i + 1], paint.strokeWidth / 2f, Paint(paint).apply { style = Paint.Style.FILL })
            i += 2
        }
    }
    override fun drawPath(path: Path, paint: Paint) {
        // approximate returns (fraction, x, y) triples. Its tolerance is divided by the matrix
        // scale so the error stays near 0.12 output units, for example 0.06 local units at scale
        // 2; the floor prevents division by zero.
        val coordinates = path.approximate(0.12f / matrix.mapRadius(1f).coerceAtLeast(0.001f))
        // Fewer than two points leaves nothing to draw, so no element is written.
        if (coordinates.size < 6) return
        val data = buildString {
            var previousFraction = Float.NaN
            var index = 0
            while (index < coordinates.size) {
                point[0] = coordinates[index + 1]; point[1] = coordinates[index + 2]
                matrix.mapPoints(point)
                // A repeated fraction marks a jump to a new contour
                append(if (index != 0 && coordinates[index] != previousFraction) " L" else " M")
                    .append(n(point[0])).append(' ').append(n(point[1]))
                previousFraction = coordinates[index]
                index += 3
            }
        }.trim()
        val rule = if (path.fillType == Path.FillType.EVEN_ODD ||
            path.fillType == Path.FillType.INVERSE_EVEN_ODD
        ) " fill-rule=\"evenodd\"" else ""
        body.append("""<path d="$data" ${style(paint)}$rule/>""").append('\n')
    }
    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        point[0] = x; point[1] = y
        matrix.mapPoints(point)
        val anchor = when (paint.textAlign) {
            Paint.Align.CENTER -> "middle"; Paint.Align.RIGHT -> "end"; else -> "start"
        }
        val weight = if (paint.isFakeBoldText || paint.typeface?.isBold == true) " font-weight=\"bold\"" else ""
        // Only the anchor point and the size pass through the matrix. The text is always filled
        // with the paint color, whatever the paint style.
        body.append("""<text x="${n(point[0])}" y="${n(point[1])}" font-family="sans-serif" font-size="${n(matrix.mapRadius(paint.textSize))}"$weight text-anchor="$anchor" fill="${hex(paint.color)}"${opacity(paint.color, "fill-opacity")}>${WorkshopSvg.escaped(text)}</text>""").append('\n')
    }
    override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) =
        drawText(text.subSequence(start, end).toString(), x, y, paint)
    override fun drawText(text: String, start: Int, end: Int, x: Float, y: Float, paint: Paint) =
        drawText(text.substring(start, end), x, y, paint)
    override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) =
        drawText(String(text, index, count), x, y, paint)

    private fun style(p: Paint): String {
        // Width scales like a radius and is kept at 0.5 or more, so a zero hairline width still
        // shows.
        val width = n(matrix.mapRadius(p.strokeWidth).coerceAtLeast(.5f))
        val cap = when (p.strokeCap) { Paint.Cap.ROUND -> "round"; Paint.Cap.SQUARE -> "square"; else -> "butt" }
        val join = when (p.strokeJoin) { Paint.Join.ROUND -> "round"; Paint.Join.BEVEL -> "bevel"; else -> "miter" }
        // FILL_AND_STROKE, the remaining case, uses one color for fill and stroke and a single
        // opacity, with no cap or join.
        return when (p.style) {
            Paint.Style.FILL -> """fill="${hex(p.color)}"${opacity(p.color, "fill-opacity")}"""
            Paint.Style.STROKE -> """fill="none" stroke="${hex(p.color)}" stroke-width="$width" stroke-linecap="$cap" stroke-linejoin="$join"${opacity(p.color, "stroke-opacity")}"""
            else -> """fill="${hex(p.color)}" stroke="${hex(p.color)}" stroke-width="$width"${opacity(p.color, "opacity")}"""
        }
    }
    /**
     * Alpha is masked off, so 0x80ff0000 gives #ff0000; opacity writes 128/255 separately as 0.5.
     */
    private fun hex(color: Int) = "#%06x".format(Locale.ROOT, color and 0xffffff)
    private fun opacity(color: Int, name: String): String {
        val alpha = Color.alpha(color)
        return if (alpha == 255) "" else " $name=\"${n(alpha / 255f)}\""
    }
    /**
     * Rounds to two decimals and trims trailing zeros, so 3.50 becomes 3.5 and 2.00 becomes 2.
     * Non-finite values and a rounded negative zero such as -0.001 both come out as 0.
     */
    private fun n(value: Float): String {
        if (!value.isFinite()) return "0"
        val short = "%.2f".format(Locale.ROOT, value).trimEnd('0').trimEnd('.').ifEmpty { "0" }
        return if (short == "-0") "0" else short
    }
    fun body(): String = body.toString()
}
