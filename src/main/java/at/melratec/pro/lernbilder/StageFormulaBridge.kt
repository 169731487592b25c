package at.melratec.pro.lernbilder

import android.content.Context
import android.util.LongSparseArray
import at.melratec.pro.FormulaData
import at.melratec.pro.Formulas
import at.melratec.pro.LearningMath
import at.melratec.pro.MathExpr
import at.melratec.pro.MathLayout
import java.util.Collections

/**
 * Compiles existing FormulaData content once per text and size and hands the
 * layouts to StageFormulas.
 */
object StageFormulaBridge {

    /**
     * Explicit formula texts that failed to parse, kept in first-failure order. The set is
     * synchronized because it is filled from inside the cache lock but may be read elsewhere.
     */
    val unreadable: MutableSet<String> =
        Collections.synchronizedSet(LinkedHashSet())

    /** Loads the formula data unless a provider is already installed. */
    fun install(context: Context) {
        if (StageFormulas.provider != null) return
        install(Formulas.data(context))
    }

    @Synchronized
    fun install(data: FormulaData) {
        // Checked again under the lock, so when two installs race the first provider is kept and
        // never replaced.
        if (StageFormulas.provider != null) return
        val cache = Cache(data)
        StageFormulas.provider = { text, textSize, explicitFormula ->
            cache.layout(text, textSize, explicitFormula)
        }
    }

    /**
     * Explicit formulas are parsed directly; other text only yields an
     * expression when it consists of a single formula segment.
     */
    fun expression(
        data: FormulaData,
        value: String,
        explicit: Boolean
    ): MathExpr? {
        if (explicit) return LearningMath.parseOrNull(value)
        val segment = data.contentSegments(value).singleOrNull() as? FormulaData.Segment.Formula
        return segment?.let { LearningMath.parseOrNull(it.expression) }
    }

    /** Caches layouts per size and mode; unparsable text is remembered as `none`. */
    private class Cache(private val data: FormulaData) {
        private val none = Any()
        private val bySize = LongSparseArray<HashMap<String, Any>>()
        private var count = 0

        @Synchronized
        fun layout(text: String, size: Float, explicit: Boolean): StageFormulaLayout? {
            // The float's raw bits shifted left, with the explicit flag in bit 0. For example, 16f
            // (0x41800000) becomes 0x83000000, and 0x83000001 when explicit.
            val key = (size.toRawBits().toLong() shl 1) or
                if (explicit) 1L else 0L
            val perKey = bySize[key] ?: HashMap<String, Any>().also { bySize.put(key, it) }
            perKey[text]?.let {
                return if (it === none) null else it as StageFormulaLayout
            }
            // Drop the whole cache once it holds too many entries.
            if (count >= 384) {
                bySize.clear()
                count = 0
                return layout(text, size, explicit)
            }
            val expr = expression(data, text, explicit)
            // Only explicit text is recorded; non-explicit plain text normally yields none.
            if (expr == null && explicit) unreadable += text
            val value = expr?.let { StageMathLayout(MathLayout.of(it, size, 1f)) } ?: none
            perKey[text] = value
            count++
            return if (value === none) null else value as StageFormulaLayout
        }
    }
}
