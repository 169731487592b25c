/*
 * Builds the app's Android views in code: layout columns and rows, text, buttons, round icon
 * buttons and full-screen sheets, all styled from a Design instance made from the activity. Every
 * size is given in dp and turned into pixels by dp before it becomes padding or layout params. A
 * round icon button uses a bundled symbol resource when Design.symbols has its name, and otherwise
 * falls back to a WorkshopGlyph. The top-level glyphPaint and drawGlyph functions stroke named
 * icons onto a 24x24 coordinate grid.
 */
@file:JvmName("WorkshopUIKt")

package at.melratec.pro

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class WorkshopUI(val activity: Activity) {
    val theme = Design(activity)

    /**
     * Built lazily, so theme.dark is first read on first use; it picks the dark or light Material
     * alert dialog theme.
     */
    val dialogContext: ContextThemeWrapper by lazy {
        ContextThemeWrapper(
            activity,
            if (theme.dark) android.R.style.Theme_Material_Dialog_Alert
            else android.R.style.Theme_Material_Light_Dialog_Alert
        )
    }

    /**
     * Picks one of two RGB values depending on theme.dark and passes it through color.
     */
    val danger = color(if (theme.dark) 0xFF8A8A else 0xC62828)

    fun dialog(): AppDialog = AppDialog(this)

    /**
     * Multiplies by the screen density and truncates toward zero, e.g. density 2.75 gives dp(14) =
     * 38.5, which becomes 38 px.
     */
    fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    /**
     * The same dp padding goes on all four sides; the default of 0 gives no padding.
     */
    fun column(padding: Int = 0): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(padding), dp(padding), dp(padding), dp(padding))
    }

    fun row(): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * The textSize setter takes sp, so size 16 means 16sp. Bold keeps the current typeface family
     * and only adds the bold style.
     */
    fun text(value: String, size: Int = 16, bold: Boolean = false, color: Int = theme.ink): TextView =
        TextView(activity).apply {
            text = value
            textSize = size.toFloat()
            setTextColor(color)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(4), 0, dp(4))
        }

    /**
     * Primary buttons get limeInk text on a lime background, others accent text on the wash color.
     * Both minHeight and minimumHeight are set to 48dp so that neither minimum stays smaller.
     */
    fun button(label: String, primary: Boolean = false, action: () -> Unit): Button =
        Button(activity).apply {
            text = label
            isAllCaps = false
            textSize = 15f
            minHeight = dp(48)
            minimumHeight = dp(48)
            setPadding(dp(12), dp(8), dp(12), dp(8))
            setTextColor(if (primary) Design.limeInk else theme.accent)
            background = Design.rounded(if (primary) Design.lime else theme.wash, dp(14))
            setOnClickListener { action() }
        }

    /**
     * A 44x48dp touch target holding a centered 38dp icon. The label is the frame's
     * contentDescription, and the icon is hidden from accessibility so the label is announced
     * once. The layout params are LinearLayout ones, so the parent is expected to be a
     * LinearLayout such as the row built in sheet.
     */
    fun round(name: String, label: String, action: () -> Unit): FrameLayout {
        val frame = FrameLayout(activity)
        frame.layoutParams = LinearLayout.LayoutParams(dp(44), dp(48))
        frame.isClickable = true
        frame.isFocusable = true
        frame.contentDescription = label
        // Prefer a bundled symbol resource, otherwise draw the glyph by hand.
        val icon = Design.symbols[name]?.let {
            ImageView(activity).apply {
                setImageResource(it)
                imageTintList = android.content.res.ColorStateList.valueOf(theme.ink)
                setPadding(dp(9), dp(9), dp(9), dp(9))
            }
        } ?: WorkshopGlyph(activity, name, theme.ink)
        // A 19dp corner radius is half of the 38dp icon size, which makes the background a circle
        // with a line-colored border.
        icon.background = Design.rounded(theme.surface, dp(19), theme.line)
        icon.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        frame.addView(icon, FrameLayout.LayoutParams(dp(38), dp(38), Gravity.CENTER))
        frame.setOnClickListener { action() }
        return frame
    }

    /**
     * Builds a non-primary button and then overrides its colors, giving accent-filled styling
     * instead of the lime primary look. In dark mode the text takes the background color;
     * otherwise it is white.
     */
    fun primaryButton(label: String, action: () -> Unit): Button =
        button(label, false, action).apply {
            setTextColor(if (theme.dark) theme.background else Color.WHITE)
            background = Design.rounded(theme.accent, dp(14))
        }

    fun scroll(view: View): ScrollView =
        ScrollView(activity).apply {
            // Stretches the child to at least the viewport's height when its content is shorter.
            isFillViewport = true
            addView(view)
        }

    /**
     * The header row gives the title width 0 with weight 1, so it takes all the space the close
     * button leaves. The content uses MATCH_PARENT (-1) width, and height 0 with weight 1, so it
     * fills whatever the header leaves below it.
     */
    fun sheet(title: String, close: () -> Unit, content: View): LinearLayout =
        column().apply {
            setBackgroundColor(theme.background)
            addView(row().apply {
                setPadding(dp(20), dp(12), dp(10), dp(8))
                addView(text(title, 26, true), LinearLayout.LayoutParams(0, -2, 1f))
                addView(round("close", "$title schließen", close))
            })
            addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
        }
}

/**
 * Only stroke width, caps and joins are set here; drawGlyph sets color and style on each call. A
 * width of 1.8 is in the 24-unit grid coordinates.
 */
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
    // Color and style are reset at the start so one shared paint can be reused even after a glyph
    // left it in FILL style.
    paint.color = tint
    paint.style = Paint.Style.STROKE
    when (name) {
        "more" -> {
            paint.style = Paint.Style.FILL
            // Three filled dots along the vertical center at x = 5, 12 and 19.
            listOf(5f, 12f, 19f).forEach { canvas.drawCircle(it, 12f, 1.6f, paint) }
        }
        "star", "starFilled" -> {
            if (name == "starFilled") paint.style = Paint.Style.FILL
            // Alternate outer and inner radius to form a five-pointed star.
            val path = Path()
            // Ten vertices 36° apart, starting straight up: i=0 gives a = -0.5π, r = 10, so (12,
            // 2); i=1 gives a = -0.3π with the inner radius 4.5.
            for (i in 0 until 10) {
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
            // Translating by 24 and then scaling x by -1 maps x to 24 - x, so the undo drawing is
            // mirrored, e.g. the hook corner at x=4 lands at x=20.
            if (name == "redo") {
                canvas.translate(24f, 0f)
                canvas.scale(-1f, 1f)
            }
            // Starts at 205° and sweeps 235° clockwise in Android's y-down coordinates, which
            // leaves a gap where the hook path meets the arc.
            canvas.drawArc(RectF(5f, 6f, 22f, 22f), 205f, 235f, false, paint)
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
            // Sweeps 290° from 80°, which leaves the gap near the top right where the arrowhead is
            // drawn.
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
                // Each bullet dot is filled, and the style switches back to STROKE so the next
                // line is still stroked.
                paint.style = Paint.Style.FILL
                canvas.drawCircle(4.5f, it, 1.5f, paint)
                paint.style = Paint.Style.STROKE
            }
        }
        else -> {
            // Fallback for any unknown name: a plus sign crossing at the grid center.
            canvas.drawLine(4f, 12f, 20f, 12f, paint)
            canvas.drawLine(12f, 4f, 12f, 20f, paint)
        }
    }
}
