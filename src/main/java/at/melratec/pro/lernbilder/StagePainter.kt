/*
 * Draws onto an Android Canvas that [begin] installs for each frame, with reused Paint objects and
 * pooled paths, so a frame allocates little once the pools are warm. Shape builders take paths
 * from the pool, and stroke and fill draw them, using drawCircle or drawOval for pooled circles
 * and ovals. Every alpha is the color's alpha times the painter-wide [opacity] times the per-call
 * opacity. [still] records a block into a Picture and replays it while its inputs match,
 * temporarily swapping [canvas] for the recording canvas. Text goes through StageFormulas.provider
 * when that returns a layout and otherwise through plainText, whose font metrics and widths are
 * cached.
 */
package at.melratec.pro.lernbilder

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Picture
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.util.LongSparseArray
import at.melratec.pro.color
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Allocation-light drawing helpers over the native Canvas.
 *
 * Paths are pooled and recycled: [begin] hands the whole pool back for the next frame.
 */
class StagePainter {
    /**
     * Replaced by stillStart with the recording canvas and put back by stillFinish; lateinit, so
     * drawing before the first begin throws.
     */
    lateinit var canvas: Canvas
        private set

    /** Current inherited opacity, applied by every drawing primitive. */
    var opacity = 1.0

    /** Free-form storage that lives as long as this painter. */
    val memory: MutableMap<String, Any> = HashMap()

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val shadedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        isDither = true
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isLinearText = true
        isSubpixelText = true
    }
    private val metrics = Paint.FontMetrics()

    /**
     * Grows on demand and is never trimmed; usedPaths is the index of the next free entry.
     */
    private val paths = ArrayList<PoolPath>(64)
    private var usedPaths = 0
    private val rectF = RectF()
    private val matrix = Matrix()
    private val measure = PathMeasure()
    private val dashes = HashMap<FloatArray, DashPathEffect>()
    private val glows = LongSparseArray<RadialStyle>()
    private val typefaces = arrayOfNulls<Typeface>(10)

    /**
     * Last width and size applied to the paints, so unchanged values skip the setter; -1 makes the
     * first ordinary value always apply.
     */
    private var strokeWidth = -1f
    private var textSize = -1f

    /**
     * Rewinding usedPaths hands every path from the last frame back out, and resetting stillNext
     * numbers still slots by call order, so a still block only hits its cache if it runs at the
     * same position each frame.
     */
    fun begin(canvas: Canvas) {
        this.canvas = canvas
        this.usedPaths = 0
        this.opacity = 1.0
        this.stillNext = 0
    }

    /**
     * Records the output of [block] into a picture once and replays that picture while the
     * owner, key, opacity and formula provider stay the same. When no slot is free, or a
     * recording is already running, [block] draws directly.
     */
    private var stillPictures = arrayOfNulls<Picture>(STILL_SLOTS)
    /**
     * Parallel arrays indexed by slot: the picture, whether it holds a finished recording, and the
     * owner, key, opacity and provider it was recorded with.
     */
    private var stillReady = BooleanArray(STILL_SLOTS)
    private var stillOwners = arrayOfNulls<Any>(STILL_SLOTS)
    private var stillKeys = DoubleArray(STILL_SLOTS)
    private var stillOpacity = DoubleArray(STILL_SLOTS)
    private var stillFormulas = arrayOfNulls<Any>(STILL_SLOTS)
    private var stillNext = 0
    /**
     * Non-null only while a recording runs; it also makes any nested still call draw directly.
     */
    private var stillOuter: Canvas? = null

    /**
     * A cache hit returns without running block; a miss runs block inside the recording and always
     * finishes it in finally.
     */
    fun still(owner: Any, key: Double, block: () -> Unit) {
        when (val slot = stillStart(owner, key)) {
            STILL_DONE -> return
            STILL_DIRECT -> block()
            else -> try {
                block()
            } finally {
                stillFinish(slot)
            }
        }
    }

    fun stillStart(owner: Any, key: Double): Int {
        // The counter advances even when drawing directly, so the fifth and later calls in a frame
        // are all direct.
        val slot = stillNext++
        if (slot >= STILL_SLOTS || stillOuter != null) return STILL_DIRECT
        val picture = stillPictures[slot] ?: Picture().also { stillPictures[slot] = it }
        val formula = StageFormulas.provider
        // Owner and provider are compared by identity, key and opacity by value; a NaN key never
        // matches, so it re-records every frame.
        if (stillReady[slot] && stillOwners[slot] === owner && stillKeys[slot] == key &&
            stillOpacity[slot] == opacity && stillFormulas[slot] === formula) {
            canvas.drawPicture(picture)
            return STILL_DONE
        }
        stillReady[slot] = false
        stillOwners[slot] = owner
        stillKeys[slot] = key
        stillOpacity[slot] = opacity
        stillFormulas[slot] = formula
        stillOuter = canvas
        // Only drawing done while the recording canvas is installed is captured; on replay,
        // drawPicture applies the outer canvas's current matrix and clip.
        canvas = picture.beginRecording(400, 420)
        return slot
    }

    /**
     * Takes a slot returned by stillStart, puts the outer canvas back and draws the new picture at
     * once, so the recording frame also shows it.
     */
    fun stillFinish(slot: Int) {
        val picture = stillPictures[slot]!!
        picture.endRecording()
        canvas = stillOuter!!
        stillOuter = null
        stillReady[slot] = true
        canvas.drawPicture(picture)
    }

    // MARK: Paths -------------------------------------------------------------------

    /** A reset, recycled path. Valid until the end of the current frame. */
    fun path(): Path = paths.getOrElse(usedPaths) { PoolPath().also { paths.add(it) } }
        .apply { rewind(); usedPaths++ }

    /**
     * Keeps centre and radius so stroke and fill can call drawCircle; a negative radius is clamped
     * to 0, and fill and stroke then skip it.
     */
    fun circle(x: Double, y: Double, r: Double): Path = (path() as PoolPath).apply {
        val rr = max(0.0, r).toFloat()
        addCircle(x.toFloat(), y.toFloat(), rr, Path.Direction.CW)
        circle = true
        cx = x.toFloat(); cy = y.toFloat(); this.r = rr
    }

    fun ellipse(x: Double, y: Double, w: Double, h: Double): Path = (path() as PoolPath).apply {
        // x and y are the top-left corner of the bounds, not the centre.
        ovalBounds.set(x.toFloat(), y.toFloat(), (x + w).toFloat(), (y + h).toFloat())
        addOval(ovalBounds, Path.Direction.CW)
        ovalShape = true
    }

    fun line(x0: Double, y0: Double, x1: Double, y1: Double): Path = path().apply {
        moveTo(x0.toFloat(), y0.toFloat())
        lineTo(x1.toFloat(), y1.toFloat())
    }

    fun line(vararg xy: Double): Path = polyline(xy)

    /**
     * count is a number of points, not of values; with count 0 the path stays empty.
     */
    fun polyline(xy: DoubleArray, count: Int = xy.size / 2): Path = path().apply {
        if (count != 0) {
            moveTo(xy[0].toFloat(), xy[1].toFloat())
            for (i in 1 until count) lineTo(xy[i * 2].toFloat(), xy[i * 2 + 1].toFloat())
        }
    }

    fun rect(x: Double, y: Double, w: Double, h: Double, corner: Double = 0.0): Path = path().apply {
        rectF.set(x.toFloat(), y.toFloat(), (x + w).toFloat(), (y + h).toFloat())
        if (corner > 0) {
            // The radius is capped at half the shorter side: w=40, h=20, corner=16 gives 10.
            val r = min(corner, min(w, h) / 2).toFloat()
            addRoundRect(rectF, r, r, Path.Direction.CW)
        } else addRect(rectF, Path.Direction.CW)
    }

    /** Appends an arc from [startDeg] to [endDeg], sweeping in the given direction. */
    fun arc(path: Path, cx: Double, cy: Double, r: Double,
            startDeg: Double, endDeg: Double, clockwise: Boolean) {
        // Both sweeps are reduced into 0..360, negated for clockwise. Clockwise from 10 to 350:
        // (10-350)%360 is -340, +360 and %360 give 20, so the sweep is -20; counter-clockwise
        // gives 340. Equal angles give 0.
        val sweep = if (clockwise) -(((startDeg - endDeg) % 360 + 360) % 360)
        else ((endDeg - startDeg) % 360 + 360) % 360
        rectF.set((cx - r).toFloat(), (cy - r).toFloat(), (cx + r).toFloat(), (cy + r).toFloat())
        // forceMoveTo is false, so a line joins the path's current point to the arc's start.
        path.arcTo(rectF, startDeg.toFloat(), sweep.toFloat(), false)
    }

    /** The part of [source] between the fractions [from] and [to] of its total length. */
    fun trimmed(source: Path, from: Double, to: Double): Path {
        val start = StageMath.clamp(from)
        val end = StageMath.clamp(to)
        // The whole range returns source itself, not a pooled copy.
        if (start <= 0 && end >= 1) return source
        return path().apply {
            // An empty or inverted range yields an empty pooled path.
            if (end <= start) return@apply
            measure.setPath(source, false)
            var total = 0f
            // First pass: the total length over all contours.
            do {
                total += measure.length
            } while (measure.nextContour())

            val targetStart = (total * start).toFloat()
            val targetEnd = (total * end).toFloat()
            var offset = 0f
            measure.setPath(source, false)
            // Maps global targets into each contour's local range. Lengths 100 and 50 with from
            // 0.5 and to 0.9: total 150, targets 75..135, so contour one gives 75..100 and contour
            // two (offset 100) gives 0..35, each starting with a moveTo.
            while (true) {
                val length = measure.length
                val contourStart = offset
                val contourEnd = offset + length
                val localFrom = max(targetStart - contourStart, 0f)
                val localTo = min(targetEnd - contourStart, length)
                if (localTo > localFrom) measure.getSegment(localFrom, localTo, this, true)
                offset = contourEnd
                if (offset >= targetEnd || !measure.nextContour()) break
            }
        }
    }

    // MARK: Strokes and fills -------------------------------------------------------

    fun stroke(path: Path, color: Int, width: Double, opacity: Double = 1.0,
               dash: FloatArray? = null) {
        // Opacities at or below 0.003 draw nothing.
        if (opacity <= 0.003) return
        strokePaint.color = tinted(color, opacity)
        val w = width.toFloat()
        if (w != strokeWidth) { strokeWidth = w; strokePaint.strokeWidth = w }
        // Effects are cached per array instance, since FloatArray keys compare by identity; an
        // odd-length pattern is doubled to make its count even.
        val effect = dash?.let { pattern ->
            dashes.getOrPut(pattern) {
                DashPathEffect(if (pattern.size % 2 == 0) pattern else pattern + pattern, 0f)
            }
        }
        if (strokePaint.pathEffect !== effect) strokePaint.pathEffect = effect
        // The drawCircle and drawOval shortcuts are used only without a dash.
        if (dash == null && path is PoolPath && path.circle) {
            if (path.r > 0f) canvas.drawCircle(path.cx, path.cy, path.r, strokePaint)
        } else if (dash == null && path is PoolPath && path.ovalShape) {
            canvas.drawOval(path.ovalBounds, strokePaint)
        } else canvas.drawPath(path, strokePaint)
    }

    fun fill(path: Path, color: Int, opacity: Double = 1.0) {
        if (opacity <= 0.003) return
        fillPaint.color = tinted(color, opacity)
        if (path is PoolPath && path.circle) {
            if (path.r > 0f) canvas.drawCircle(path.cx, path.cy, path.r, fillPaint)
        } else if (path is PoolPath && path.ovalShape) {
            canvas.drawOval(path.ovalBounds, fillPaint)
        } else canvas.drawPath(path, fillPaint)
    }

    /**
     * Fills [path] with the unit shader of [style], scaled to radius [gr] around ([gx], [gy]).
     */
    fun fill(
        path: Path,
        style: RadialStyle,
        gx: Double,
        gy: Double,
        gr: Double,
        opacity: Double = 1.0,
    ) {
        if (opacity <= 0.003 || gr <= 0) return
        // The path moves into unit space around the gradient centre and the canvas scales it back,
        // so a unit-circle shader spans radius gr. With gx=100 and gr=20, x=120 maps to 1.
        val scale = (1 / gr).toFloat()
        val centerX = gx.toFloat()
        val centerY = gy.toFloat()
        matrix.setTranslate(-centerX, -centerY)
        matrix.postScale(scale, scale)
        val unitPath = path()
        // Writes into a second pooled path, so the caller's path is unchanged.
        path.transform(matrix, unitPath)

        val savedCount = canvas.save()
        canvas.translate(centerX, centerY)
        canvas.scale(gr.toFloat(), gr.toFloat())
        shadedPaint.shader = style.shader
        // Uses black only for its 255 alpha; the colors come from the shader.
        shadedPaint.alpha = alphaOf(Color.BLACK, opacity)
        canvas.drawPath(unitPath, shadedPaint)
        canvas.restoreToCount(savedCount)
    }

    /** Direct circle variant of the radial fill. */
    fun fillCircle(
        x: Double,
        y: Double,
        r: Double,
        style: RadialStyle,
        gx: Double,
        gy: Double,
        gr: Double,
        opacity: Double = 1.0,
    ) {
        // Same unit-space idea, but the circle is converted directly: x=gx and r=gr give a unit
        // circle at the origin.
        if (opacity <= 0.003 || gr <= 0 || r <= 0) return
        val savedCount = canvas.save()
        canvas.translate(gx.toFloat(), gy.toFloat())
        canvas.scale(gr.toFloat(), gr.toFloat())
        shadedPaint.shader = style.shader
        shadedPaint.alpha = alphaOf(Color.BLACK, opacity)
        canvas.drawCircle(
            ((x - gx) / gr).toFloat(),
            ((y - gy) / gr).toFloat(),
            (r / gr).toFloat(),
            shadedPaint,
        )
        canvas.restoreToCount(savedCount)
    }

    fun glow(x: Double, y: Double, r: Double, color: Int, opacity: Double = 1.0,
             strength: Double = 0.85) {
        if (opacity <= 0.003 || r <= 0) return
        // The gradient is centred on the circle and has the same radius.
        fillCircle(x, y, r, glowStyle(color, strength), x, y, r, opacity)
    }

    /** Interns one gradient per exact color and strength. */
    fun glowStyle(color: Int, strength: Double): RadialStyle {
        // Color fills bits 16..47 and strength×1000, truncated to 16 bits, fills the low bits;
        // 0.85 gives 850, so strengths closer than 0.001 can share an entry.
        val key = ((color.toLong() and 0xffffffffL) shl 16) or ((strength * 1000).toLong() and 0xffffL)
        return glows.get(key) ?: RadialStyle.glow(color, strength).also { glows.put(key, it) }
    }

    /** A shaded circle whose gradient center sits up and to the left of its middle. */
    fun ball(x: Double, y: Double, r: Double, style: RadialStyle, opacity: Double = 1.0) {
        // For r=10 at (50,50), the gradient centre is (47.6,46.8) with radius 14.
        fillCircle(x, y, r, style, x - r * 0.24, y - r * 0.32, r * 1.4, opacity)
    }

    fun electron(x: Double, y: Double, opacity: Double = 1.0, size: Double = 1.0) {
        // A halo of radius 7×size at 80% opacity, under a core of radius 2.8×size.
        glow(x, y, 7.0 * size, StageColors.electron, opacity * 0.80, strength = 0.9)
        fill(circle(x, y, 2.8 * size), ELECTRON_CORE, opacity)
    }

    // MARK: Text --------------------------------------------------------------------

    fun text(value: String, x: Double, y: Double, size: Double = 13.0, weight: Int = 600,
             color: Int = StageColors.label, anchor: Anchor = Anchor.CENTER,
             alpha: Double = 1.0) {
        if (alpha <= 0.003) return
        val formula = StageFormulas.provider
        // The provider is asked first with false; a null provider or result falls back to plain
        // text.
        val math = formula?.invoke(value, size.toFloat(), false)
        if (math != null) drawMath(math, x, y, color, anchor, alpha)
        else plainText(value, x, y, size, weight, color, anchor, alpha)
    }

    fun mathText(expression: String, x: Double, y: Double, size: Double = 13.0,
                 color: Int = StageColors.label, anchor: Anchor = Anchor.CENTER,
                 alpha: Double = 1.0) {
        if (alpha <= 0.003) return
        val formula = StageFormulas.provider
        val math = formula?.invoke(expression, size.toFloat(), true)
        if (math != null) drawMath(math, x, y, color, anchor, alpha)
        else text(expression, x, y, size, 600, color, anchor, alpha)
    }

    private fun drawMath(math: StageFormulaLayout, x: Double, y: Double, color: Int,
                         anchor: Anchor, opacity: Double) {
        // Fits within a 10..390 horizontal band: the space right of x for anchor.x 0, left of x
        // for 1, otherwise twice the nearer margin.
        val available = when {
            anchor.x == 0f -> 390.0 - x
            anchor.x == 1f -> x - 10.0
            else -> 2.0 * min(x - 10.0, 390.0 - x)
        }
        // Only shrinks, never below 40 units of space: centred at x=200 gives 380, so a layout 760
        // wide draws at 0.5.
        val scale = min(1.0, max(40.0, available) / max(1.0, math.width.toDouble())).toFloat()
        val saved = canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())
        canvas.scale(scale, scale)
        // Combines the painter-wide and per-call opacity.
        math.draw(canvas, 0f, 0f, color, anchor, (this.opacity * opacity).toFloat())
        canvas.restoreToCount(saved)
    }

    /** Plain text without formula layout. */
    fun plainText(value: String, x: Double, y: Double, size: Double = 13.0, weight: Int = 600,
                  color: Int = StageColors.label, align: Anchor = Anchor.CENTER,
                  opacity: Double = 1.0) {
        if (opacity <= 0.003 || value.isEmpty()) return
        val sizePx = size.toFloat()
        val face = typeface(weight)
        if (textPaint.typeface !== face) textPaint.typeface = face
        if (sizePx != textSize) { textSize = sizePx; textPaint.textSize = sizePx }
        textPaint.color = tinted(color, opacity)
        val ascent = ascent(weight, sizePx)
        val height = descentOf(weight, sizePx) - ascent
        // Width is measured only when the anchor shifts text horizontally.
        val measured = if (align.x != 0f) width(value, weight, sizePx) else 0f
        val left = x.toFloat() - align.x * measured
        // Ascent is negative, so subtracting it lowers the baseline. Size 13 with ascent -12 and
        // descent 3 gives height 15; anchor.y 0.5 gives baseline y-7.5, drawn at y+4.5.
        val baseline = y.toFloat() - align.y * height
        canvas.drawText(value, left, baseline - ascent, textPaint)
    }

    /**
     * Small round-robin caches; weight -1 keeps empty metric slots from matching.
     */
    private val metricWeight = IntArray(16) { -1 }
    private val metricSize = FloatArray(16)
    private val metricAscent = FloatArray(16)
    private val metricDescent = FloatArray(16)
    private val widthText = arrayOfNulls<String>(48)
    private val widthWeight = IntArray(48)
    private val widthSize = FloatArray(48)
    private val widthValue = FloatArray(48)
    private var metricNext = 0
    private var widthNext = 0

    /**
     * Linear search; on a miss the metrics come from textPaint, which plainText has already set to
     * this typeface and size, and the oldest slot is overwritten.
     */
    private fun metricSlot(weight: Int, size: Float): Int {
        var i = 0
        while (i < metricWeight.size) {
            if (metricWeight[i] == weight && metricSize[i] == size) return i
            i++
        }
        textPaint.getFontMetrics(metrics)
        i = metricNext
        metricNext = (i + 1) % metricWeight.size
        metricWeight[i] = weight
        metricSize[i] = size
        metricAscent[i] = metrics.ascent
        metricDescent[i] = metrics.descent
        return i
    }

    private fun ascent(weight: Int, size: Float): Float = metricAscent[metricSlot(weight, size)]

    private fun descentOf(weight: Int, size: Float): Float =
        metricDescent[metricSlot(weight, size)]

    private fun width(value: String, weight: Int, size: Float): Float {
        var i = 0
        while (i < widthText.size) {
            // Matches by string identity, so an equal string from another instance is measured
            // again.
            if (widthText[i] === value && widthWeight[i] == weight && widthSize[i] == size) return widthValue[i]
            i++
        }
        val measured = textPaint.measureText(value)
        i = widthNext
        widthNext = (i + 1) % widthText.size
        widthText[i] = value
        widthWeight[i] = weight
        widthSize[i] = size
        widthValue[i] = measured
        return measured
    }

    private fun typeface(weight: Int): Typeface {
        // 650 falls in bucket 6; from API 28 the exact weight is used, below that weight buckets 6
        // and up use the default bold face.
        val bucket = (weight / 100).coerceIn(1, 9)
        return typefaces[bucket] ?: (
            if (Build.VERSION.SDK_INT >= 28) {
                Typeface.create(Typeface.DEFAULT, bucket * 100, false)
            } else if (bucket >= 6) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        ).also { typefaces[bucket] = it }
    }

    // MARK: Composite primitives ------------------------------------------------------

    /** A stable rounded text capsule; math is fitted inside its fixed bounds. */
    fun chip(value: String, x: Double, y: Double, width: Double, color: Int, alpha: Double) {
        if (alpha <= 0.003) return
        val formula = StageFormulas.provider
        val math = formula?.invoke(value, 16f, false)
        if (math != null) { mathCapsule(math, x, y, width, color, alpha); return }
        // A fixed 32-unit-high capsule centred on (x, y), filled with the color at 16% alpha.
        val box = rect(x - width / 2, y - 16.0, width, 32.0, corner = 16.0)
        fill(box, StageColors.alpha(color, 0.16), alpha)
        stroke(box, color, 1.0, alpha)
        text(value, x, y, size = 15.0, weight = 800, color = StageColors.nightInk, alpha = alpha)
    }

    fun mathChip(expression: String, x: Double, y: Double, width: Double, color: Int, alpha: Double) {
        if (alpha <= 0.003) return
        val formula = StageFormulas.provider
        val math = formula?.invoke(expression, 16f, true)
        // A minWidth of 1.0 keeps the width term positive even when width is 20 or less.
        if (math != null) mathCapsule(math, x, y, width, color, alpha, minWidth = 1.0)
        else chip(expression, x, y, width, color, alpha)
    }

    private fun mathCapsule(
        math: StageFormulaLayout,
        x: Double,
        y: Double,
        width: Double,
        color: Int,
        opacity: Double,
        minWidth: Double = 0.0,
    ) {
        // Fits the layout into width minus 20 and 46 units of height, never scaling up. Width 120
        // with a 200×30 layout: min(100/200, 46/30) is 0.5, and the box is max(36, 27)=36 high.
        val scale = min(min(
            max(minWidth, width - 20.0) / max(1.0, math.width.toDouble()),
            46.0 / max(1.0, math.height.toDouble()),
        ), 1.0)
        val height = max(36.0, math.height * scale + 12.0)
        val box = rect(x - width / 2, y - height / 2, width, height, corner = 12.0)
        fill(box, StageColors.alpha(color, 0.13), opacity)
        stroke(box, StageColors.alpha(color, 0.70), 1.0, opacity)
        val saved = canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())
        canvas.scale(scale.toFloat(), scale.toFloat())
        math.draw(canvas, 0f, 0f, StageColors.nightInk, Anchor.CENTER, (this.opacity * opacity).toFloat())
        canvas.restoreToCount(saved)
    }

    /** A waveform spanning a finite distance. */
    fun sine(x0: Double, x1: Double, y: Double, amplitude: Double, periods: Double,
             phase: Double, color: Int, width: Double = 2.5, opacity: Double = 1.0) {
        val path = path()
        // 81 samples, so both ends are included.
        for (index in 0..80) {
            val u = index / 80.0
            val px = (x0 + u * (x1 - x0)).toFloat()
            // Subtracted because screen y grows downward, so positive amplitude goes up.
            val py = (y - sin(u * periods * 2 * PI + phase) * amplitude).toFloat()
            if (index == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        stroke(path, color, width, opacity)
    }

    /** Runs [block] with the inherited opacity multiplied by [o]. */
    fun withOpacity(o: Double, block: () -> Unit) {
        // Nested calls multiply, and finally restores the value even if block throws.
        val saved = opacity
        opacity = saved * o
        try { block() } finally { opacity = saved }
    }

    fun scaled(x: Double, y: Double, k: Double, block: () -> Unit) {
        // Uses a local reference, so restoring reaches the same canvas even if block swaps
        // this.canvas.
        val canvas = this.canvas
        val saved = canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())
        canvas.scale(k.toFloat(), k.toFloat())
        // Translating, scaling and translating back scales about (x, y).
        canvas.translate(-x.toFloat(), -y.toFloat())
        try { block() } finally { canvas.restoreToCount(saved) }
    }

    /** General native transform escape. It never creates intermediate bitmaps or temporary paths. */
    fun transformed(block: (Canvas) -> Unit) {
        val canvas = this.canvas
        val saved = canvas.save()
        try {
            block(canvas)
        } finally {
            canvas.restoreToCount(saved)
        }
    }

    fun clipped(shape: Path, block: () -> Unit) {
        val canvas = this.canvas
        val saved = canvas.save()
        canvas.clipPath(shape)
        try { block() } finally { canvas.restoreToCount(saved) }
    }

    // MARK: Alpha --------------------------------------------------------------------

    private fun alphaOf(color: Int, opacity: Double): Int {
        // Color alpha times both opacities, clamped and rounded: alpha 255 with 0.5 and 0.5 gives
        // 63.75, stored as 64.
        val a = ((color ushr 24) * this.opacity * opacity)
        return when {
            a <= 0.0 -> 0
            a >= 255.0 -> 255
            else -> (a + 0.5).toInt()
        }
    }

    private fun tinted(color: Int, opacity: Double): Int =
        (alphaOf(color, opacity) shl 24) or (color and 0x00ffffff)

    companion object {
        private val ELECTRON_CORE = color(0xE6F8FF)

        const val STILL_DIRECT = -1
        const val STILL_DONE = -2

        // Recordings beyond this many per frame fall back to direct drawing.
        private const val STILL_SLOTS = 4

        /** Weight of scene [index] at timeline position [s]: a bump centered on the index. */
        fun scene(s: Double, index: Int): Double {
            // For index 2, bump gets the points 1.38, 1.78, 2.22 and 2.62, symmetric about 2.
            val center = index.toDouble()
            return StageMath.bump(s, center - 0.62, center - 0.22, 0.22 + center, center + 0.62)
        }
    }
}
