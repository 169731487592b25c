package at.melratec.pro

import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance

/** Background tint behind a lesson's emphasized words; setLessonActive switches its colour. */
class LessonHighlightSpan(var color: Int) : CharacterStyle(), UpdateAppearance {
    override fun updateDrawState(paint: TextPaint) {
        paint.bgColor = color
    }
}
