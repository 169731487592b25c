/*
 * Shrinks and lowers index characters by FormulaData's scale and drop factors.
 */
package at.melratec.pro

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class InlineIndexSpan : MetricAffectingSpan() {
    /**
     * Measuring and drawing make identical changes so laid-out width matches painted text, and the
     * shift uses the size before scaling.
     */
    override fun updateMeasureState(paint: TextPaint) {
        val textSize = paint.textSize
        paint.textSize = FormulaData.INDEX_SCALE * textSize
        paint.baselineShift += (textSize * FormulaData.INDEX_DROP).toInt()
    }
    override fun updateDrawState(paint: TextPaint) {
        val textSize = paint.textSize
        paint.textSize = FormulaData.INDEX_SCALE * textSize
        paint.baselineShift += (textSize * FormulaData.INDEX_DROP).toInt()
    }
}
