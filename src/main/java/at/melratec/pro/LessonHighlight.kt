/*
 * Holds a list of LessonHighlightSpan entries alongside a list of TextViews.
 */
package at.melratec.pro

import android.widget.TextView

class LessonHighlight(val spans: List<LessonHighlightSpan>, val views: List<TextView>)
