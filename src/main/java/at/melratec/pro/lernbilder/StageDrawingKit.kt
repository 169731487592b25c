/*
 * Drawing helpers on StagePainter: sampled function curves, arrowed phasors and vectors, axis
 * lines and rotated schematic symbols. Wrappers take the painter as their first parameter.
 * stageNumber formats numbers with comma decimals and dot grouping, through one cached
 * DecimalFormat per shape, guarded by a lock.
 */
package at.melratec.pro.lernbilder

import android.graphics.Matrix
import android.graphics.Path
import android.graphics.RectF
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Barb offsets in radians on either side of the reversed shaft direction, used for phasor
 * arrowheads.
 */
private val SIDES = doubleArrayOf(-0.45, 0.45)

fun StagePainter.curve(
    x0: Double,
    x1: Double,
    y: Double,
    amplitude: Double,
    color: Int,
    width: Double = 2.5,
    opacity: Double = 1.0,
    dash: FloatArray? = null,
    f: (Double) -> Double,
) {
    // Samples f at 121 evenly spaced t from 0 to 1. f(t) times amplitude is lifted above y, since
    // screen y grows downward.
    val steps = 120
    val p = path()
    for (i in 0..steps) {
        val t = i.toDouble() / steps.toDouble()
        val px = (x0 + (x1 - x0) * t).toFloat()
        val py = (y - f(t) * amplitude).toFloat()
        if (i == 0) p.moveTo(px, py) else p.lineTo(px, py)
    }
    stroke(p, color, width, opacity, dash)
}

fun StagePainter.phasor(
    cx: Double,
    cy: Double,
    length: Double,
    angle: Double,
    color: Int,
    width: Double = 3.0,
    opacity: Double = 1.0,
) {
    val ex = cx + cos(angle) * length
    // The angle is in radians, counted counter-clockwise from the positive x axis, hence the minus
    // on sin for screen y.
    val ey = cy - sin(angle) * length
    stroke(line(cx, cy, ex, ey), color, width, opacity)
    for (side in SIDES) {
        // Each barb points back along the shaft, turned 0.45 rad to one side, and is 10 px long.
        val a = angle + Math.PI + side
        stroke(line(ex, ey, ex + cos(a) * 10.0, ey - sin(a) * 10.0), color, width, opacity)
    }
}

fun StagePainter.axis(x0: Double, x1: Double, y: Double, opacity: Double) {
    stroke(
        line(x0, y, x1, y),
        StageColors.alpha(StageColors.nightMuted, 0.6),
        1.2,
        opacity,
    )
}

fun StagePainter.lessonVector(x: Double, y: Double, vx: Double, vy: Double, color: Int, alpha: Double) {
    // Positive vy points up on the stage, as in math coordinates.
    if (hypot(vx, vy) <= 0.001) return
    phasor(x, y, hypot(vx, vy), atan2(vy, vx), color, opacity = alpha)
}

fun StagePainter.lessonSymbol(
    symbol: String,
    x: Double,
    y: Double,
    size: Double = 46.0,
    rotation: Double = 0.0,
    color: Int,
    alpha: Double,
) {
    val p = path()
    val h = (size / 2.0).toFloat()
    LessonSchematicSymbol.build(symbol, RectF(-h, -h, h, h), p)
    // Rotates first, then translates, so the symbol built around the origin turns about its own
    // centre before moving to x, y.
    val transform = Matrix().apply {
        setRotate(Math.toDegrees(rotation).toFloat())
        postTranslate(x.toFloat(), y.toFloat())
    }
    p.transform(transform)
    stroke(p, color, 2.5, alpha)
}

// Plain forms of the kit for callers that hand the painter in first.
@JvmName("axisOn") fun axis(p: StagePainter, x0: Double, x1: Double, y: Double, opacity: Double) = p.axis(x0, x1, y, opacity)
@JvmName("phasorOn") fun phasor(p: StagePainter, cx: Double, cy: Double, length: Double, angle: Double, color: Int, width: Double = 3.0, opacity: Double = 1.0) =
    p.phasor(cx, cy, length, angle, color, width, opacity)
@JvmName("lessonVectorOn") fun lessonVector(p: StagePainter, x: Double, y: Double, vx: Double, vy: Double, color: Int, alpha: Double) =
    p.lessonVector(x, y, vx, vy, color, alpha)
@JvmName("lessonSymbolOn") fun lessonSymbol(p: StagePainter, symbol: String, x: Double, y: Double, size: Double = 46.0, rotation: Double = 0.0, color: Int, alpha: Double) =
    p.lessonSymbol(symbol, x, y, size, rotation, color, alpha)

// DecimalFormat is not thread-safe; keep one isolated formatter per precision/grouping shape.
private val formats = HashMap<Int, DecimalFormat>()

fun stageNumber(value: Double, digits: Int = 2, grouping: Boolean = true, minimumDigits: Int = digits): String {
    synchronized(formats) {
        // Rounds from the shortest decimal text of value with HALF_EVEN, so 2.5 at 0 digits gives
        // 2 and 0.125 at 2 digits gives 0,12.
        val rounded = BigDecimal(value.toString()).setScale(digits, RoundingMode.HALF_EVEN)
        // shl binds looser than +, so the key is (digits * 16 + minimumDigits) shifted left once,
        // with the low bit for grouping. For example, digits 1 and minimumDigits 1 without
        // grouping give key 34.
        val key = digits * 16 + minimumDigits shl 1 or if (grouping) 1 else 0
        return formats.getOrPut(key) {
            DecimalFormat("#,##0", DecimalFormatSymbols(Locale("de", "AT")).apply {
                groupingSeparator = '.'
                decimalSeparator = ','
                minusSign = '-'
            }).apply { minimumFractionDigits = minimumDigits; maximumFractionDigits = digits; isGroupingUsed = grouping }
        }.format(rounded)
    }
}
