/*
 * Before each measure with a known width, the text size is recomputed from the first size seen.
 */
package at.melratec.pro

import android.content.Context
import android.text.Layout
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import kotlin.math.abs

// Shrinks the text size so that the longest word fits on one line, but not below 12sp.
internal class WholeWordText(context: Context) : TextView(context) {
    /**
     * Zero means not yet captured; always scaling from this keeps repeated measures from shrinking
     * it further.
     */
    private var base = 0f

    init {
        // Without hyphenation, long words are never broken, so they must fit by size.
        hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (base == 0f) base = textSize
        val width = View.MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED && width > 0) {
            val paint = TextPaint(paint).apply { textSize = base }
            // Only spaces and newlines separate words here.
            val longest = paint.measureText(text.split(' ', '\n').maxBy(paint::measureText))
            val minimum = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
            // Example: base 40px, width 300, longest 400 gives 40*300/400*0.98 = 29.4px.
            val target = if (longest <= width) base else maxOf(minimum, base * width / longest * 0.98f)
            // Small differences are ignored, so near-equal sizes are not set again.
            if (abs(target - textSize) > 0.25f) setTextSize(TypedValue.COMPLEX_UNIT_PX, target)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
