/*
 * Shows a formula as a vertical stack of child views, rebuilt whenever the width available for
 * content changes. onMeasure compares that width with the width the children were last built for,
 * and calls configure before measuring. configure shows plain monospace text when parsing failed
 * and a single math view when the whole formula fits. Otherwise it adds one row per equality step
 * and wraps any row that is too wide in a horizontal scroller. When decorated, onDraw paints a
 * tinted rounded background with an accent bar down the left edge.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/** Große, klare Formel. */
class FormulaBlockView(
    context: Context,
    private val source: String,
    expression: String,
    private val night: Boolean,
    compact: Boolean,
    private val decorated: Boolean,
    private val ink: Int,
    private val accent: Int,
    private val wash: Int
) : LinearLayout(context) {
    private val density = resources.displayMetrics.density
    private val parsed = LearningMath.parseOrNull(expression)
    private val pointSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 25f, resources.displayMetrics)
    /**
     * The content width the children were last built for. Int.MIN_VALUE matches no real width, so
     * the first measure builds the children.
     */
    private var configuredFor = Int.MIN_VALUE
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    init {
        orientation = VERTICAL
        // A view whose will-not-draw flag is set can have onDraw skipped, so only decorated blocks
        // take part in drawing.
        setWillNotDraw(!decorated)
        val horizontal = ((if (compact) 10 else 14) * density).toInt()
        val vertical = ((if (compact) 9 else 13) * density).toInt()
        setPadding(horizontal, vertical, horizontal, vertical)
        contentDescription = parsed?.accessibilityText ?: source.replace("**", "")
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        tag = "learning-formula"
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An unspecified width mode means no limit. Int.MAX_VALUE then lets the whole formula
        // count as fitting.
        val available = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        if (available != configuredFor) { configure(available); configuredFor = available }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun configure(available: Int) {
        // Uses the in-layout variants because this runs during measure, which avoids requesting
        // another layout pass.
        removeAllViewsInLayout()
        val expr = parsed
        if (expr == null) {
            addViewInLayout(TextView(context).apply {
                text = source.replace("**", "")
                typeface = Typeface.MONOSPACE
                setTextColor(ink)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }, -1, LayoutParams(-1, -2))
            return
        }
        val whole = MathLayout.of(expr, pointSize, density)
        if (whole.width <= available) {
            addViewInLayout(MathView(context, whole, ink), -1, LayoutParams(-2, -2))
            return
        }
        // Sehr lange Formeln brechen nicht willkürlich; sie werden an der mathematischen
        // Gleichheitskette aufgefaltet und horizontal als Ganzes geschützt.
        expr.equalitySteps.forEachIndexed { index, step ->
            val layout = MathLayout.of(step, pointSize, density)
            val item = MathView(context, layout, ink)
            val child = if (layout.width <= available) item else HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = true
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                setPadding(0, 0, 0, (8 * density).toInt())
                addView(item)
            }
            // Scrollers fill the parent's width so their content can scroll inside it. Rows that
            // fit keep their own width.
            addViewInLayout(child, -1, LayoutParams(if (child is HorizontalScrollView) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                if (index > 0) topMargin = (12 * density).toInt()
            })
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (!decorated) return
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        // Outside night mode, keeps the wash colour's RGB and replaces its alpha with a fixed
        // value.
        fill.color = if (night) 0x0EFFFFFF else ((wash and 0x00FFFFFF) or 0xA6000000.toInt())
        canvas.drawRoundRect(rect, 12 * density, 12 * density, fill)
        // The accent bar is 3 dp wide and inset 12 dp from top and bottom. For example, a block 20
        // dp tall gives a bar from 12 to 8 dp, a negative height, so the bar is skipped.
        rect.set(0f, 12 * density, 3 * density, height - 12 * density)
        if (rect.height() > 0f) {
            fill.color = if (night) Design.lime else accent
            canvas.drawRoundRect(rect, 2 * density, 2 * density, fill)
        }
    }
}
