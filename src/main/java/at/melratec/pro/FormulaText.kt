/*
 * Turns lesson text into Android views. inlineText converts "**"-marked text and catalog variable
 * runs into styled spans, and proseText wraps that result in one label. formulaText splits the
 * text into prose and formula segments, and when any formula is present it stacks labels and
 * FormulaBlockView blocks in a column. When formulaText gets an activeLesson flag, it stores the
 * spans it creates and the labels holding them as a view tag. setLessonActive later finds that
 * tag, walking down through view groups, and switches the highlight without rebuilding the views.
 */
package at.melratec.pro

import android.graphics.Color
import android.graphics.Typeface
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Keeps the RGB of Design.lime and replaces its alpha with 0x4D (77 of 255, about 30% opacity).
 * The infix and/or bind left to right, so the mask is applied before the alpha is added.
 */
private val lessonHighlightColor: Int = Design.lime and 0x00FFFFFF or 0x4D000000

/**
 * A plain label with no lesson highlight or formula blocks, whose spoken description comes from
 * the catalog rather than from the styled text.
 */
fun MainActivity.proseText(value: String, size: Float, color: Int, bold: Boolean = false): TextView {
    val label = text("", size, color, bold)
    val catalog = Formulas.data(this)
    label.text = inlineText(value, catalog)
    label.contentDescription = catalog.accessibilityText(value)
    return label
}

fun MainActivity.formulaText(
    value: String,
    size: Float,
    color: Int,
    night: Boolean = false,
    compact: Boolean = false,
    decorated: Boolean = true,
    markedColor: Int? = null,
    activeLesson: Boolean? = null,
    maxLines: Int = -1,
    hyphenate: Boolean = false,
    accessible: Boolean = false,
    centered: Boolean = true
): View {
    val catalog = Formulas.data(this)
    // lessonSpans collects the spans to recolour, and lessonViews collects the labels that must be
    // invalidated afterwards.
    val lessonSpans = mutableListOf<LessonHighlightSpan>()
    val lessonViews = mutableListOf<TextView>()
    val segments = catalog.contentSegments(value)
    // A maxLines of -1 leaves the prose unlimited.
    fun proseLabel() = text("", size, color).apply {
        if (maxLines > 0) this.maxLines = maxLines
        if (hyphenate) hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL
    }
    // inlineText gives each emphasized part its own highlight span, so every span is read back
    // from the styled text for setLessonActive to recolour.
    fun lessonText(source: String): CharSequence {
        // With activeLesson null no span is made and no tag is set later; true starts highlighted,
        // and false starts transparent so it can be switched on later.
        val span = activeLesson?.let {
            val initialColor = if (it) lessonHighlightColor else Color.TRANSPARENT
            LessonHighlightSpan(initialColor)
        }
        val styled = inlineText(source, catalog, markedColor, span)
        if (styled is Spanned) lessonSpans += styled.getSpans(0, styled.length, LessonHighlightSpan::class.java)
        return styled
    }
    // A column is built only when at least one formula segment exists; otherwise the whole value
    // goes into one label.
    val content: View = if (segments.any { it is FormulaData.Segment.Formula }) {
        val layout = column()
        val gap = dp(if (compact) 7 else 11)
        segments.forEach { segment ->
            val child = when (segment) {
                is FormulaData.Segment.Prose -> {
                    val prose = FormulaData.proseBetweenFormulas(segment.source)
                    // Empty prose is skipped, so it adds neither a child nor a gap.
                    if (prose.isEmpty()) return@forEach
                    val label = proseLabel()
                    label.text = lessonText(prose)
                    label.contentDescription = catalog.accessibilityText(prose)
                    if (activeLesson != null) lessonViews.add(label)
                    label
                }
                is FormulaData.Segment.Formula -> FormulaBlockView(
                    context = this,
                    source = segment.source,
                    expression = segment.expression,
                    night = night,
                    compact = compact,
                    decorated = decorated,
                    ink = if (night) Design.nightInk else theme.ink,
                    accent = theme.accent,
                    wash = theme.wash
                ).apply { if (centered) gravity = Gravity.CENTER_HORIZONTAL }
            }
            layout.addView(
                child,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // childCount is read before addView, so the first child gets no top margin and
                    // each later child gets the gap.
                    if (layout.childCount > 0) topMargin = gap
                }
            )
        }
        layout
    } else {
        val label = proseLabel()
        label.text = lessonText(value)
        label.contentDescription = catalog.accessibilityText(value)
        if (activeLesson != null) lessonViews.add(label)
        label
    }
    // Replaces the per-label descriptions with one description of the whole value on the outer
    // view.
    if (accessible) content.contentDescription = catalog.accessibilityText(value)
    if (activeLesson != null) {
        content.setTag(R.id.lesson_highlight, LessonHighlight(lessonSpans, lessonViews))
    }
    return content
}

/**
 * Stops at the first view carrying the tag; otherwise it searches the children, skipping
 * FormulaBlockView subtrees.
 */
fun setLessonActive(view: View?, active: Boolean) {
    if (view == null) return
    val lesson = view.getTag(R.id.lesson_highlight) as? LessonHighlight
    if (lesson != null) {
        val targetColor = if (active) lessonHighlightColor else Color.TRANSPARENT
        // Skips the redraw when every span already has the target colour, which is also true when
        // there are no spans.
        if (lesson.spans.all { it.color == targetColor }) return
        lesson.spans.forEach { it.color = targetColor }
        // The spans change in place, so their labels must be invalidated to draw the new colour.
        lesson.views.forEach { it.invalidate() }
        return
    }
    if (view is FormulaBlockView) return
    if (view is ViewGroup) {
        for (index in 0 until view.childCount) setLessonActive(view.getChildAt(index), active)
    }
}

fun inlineText(
    text: String,
    data: FormulaData,
    markedColor: Int? = null,
    highlight: LessonHighlightSpan? = null
): CharSequence {
    // Every second part between "**" markers is emphasized.
    val result = SpannableStringBuilder()
    // For example, "a **b** c" splits into "a ", "b" and " c", and only index 1 is emphasized; an
    // unmatched marker, as in "a **b", leaves the rest emphasized.
    text.split("**").forEachIndexed { idx, part ->
        val bold = idx % 2 == 1
        val start = result.length
        data.runs(part).forEach { run ->
            when (run) {
                is FormulaData.Run.Prose -> result.append(run.source)
                is FormulaData.Run.Var -> {
                    result.append(run.variable.base)
                    val s = result.length
                    // Only the index characters get the smaller lowered style; the base stays full
                    // size.
                    result.append(run.variable.index)
                    result.setSpan(InlineIndexSpan(), s, result.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        // Empty parts, such as the one from "****", get no spans.
        if (bold && result.length > start) {
            result.setSpan(StyleSpan(Typeface.BOLD), start, result.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            markedColor?.let {
                result.setSpan(
                    ForegroundColorSpan(it),
                    start,
                    result.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            highlight?.let {
                // getSpanStart returns -1 while the given span is not attached in this builder. So
                // the first emphasized part uses it, and later parts get copies with its colour,
                // because one span object can cover only one range.
                val lessonSpan = if (result.getSpanStart(it) < 0) it else LessonHighlightSpan(it.color)
                result.setSpan(lessonSpan, start, result.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }
    return result
}
