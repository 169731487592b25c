package at.melratec.pro

import android.content.Context
import android.widget.ListView

/** A ListView that takes the full height of its rows, so the sheet's scroll view scrolls it. */
class SheetList(context: Context) : ListView(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
