/*
 * Splits text into formula and prose segments, and into inline variables and prose, using mappings
 * and variable names read from a JSON object with "mappings" and "inlineVariables" arrays.
 * contentSegments walks the text one UTF-16 unit at a time and looks up candidate mappings by
 * their first unit. It keeps the first candidate that passes the boundary checks on both sides and
 * the optional standalone check. runs finds variables with a regex built in init and skips words
 * that protectedRanges marks as URLs, paths or file names. accessibilityText and
 * proseBetweenFormulas prepare strings for speech and display.
 */
package at.melratec.pro

import com.google.gson.JsonParser

/**
 * Splits text into formula and prose segments and finds inline variables written as `base_index`.
 * Formula detection walks UTF-16 units, not grapheme indices.
 */
class FormulaData(json: String) {
    data class Mapping(val source: String, val expression: String, val standalone: Boolean)
    data class Variable(val source: String, val base: String, val index: String) {
        /**
         * For source "x_1" (base "x", index "1") this reads "x Index 1".
         */
        val spoken: String get() = "$base Index $index"
    }

    sealed class Segment {
        abstract val source: String
        data class Prose(override val source: String) : Segment()
        data class Formula(override val source: String, val expression: String) : Segment()
    }

    sealed class Run {
        abstract val source: String
        data class Prose(override val source: String) : Run()
        data class Var(val variable: Variable) : Run() { override val source get() = variable.source }
    }

    val knownFormulas: List<Mapping>
    private val byInitial: Map<Char, List<Mapping>>
    val knownVariables: List<Variable>
    private val variablesBySource: Map<String, Variable>
    private val variablePattern: Regex
    private val wordPattern = Regex("""\S+""")
    /**
     * Matches a name, a dot and a 1–12 character alphanumeric extension that is followed by the
     * end, a query or fragment character, or a ":digits" suffix.
     */
    private val filePattern =
        Regex("""[\p{L}\p{N}_-]+\.[A-Za-z0-9]{1,12}(?:$|[?#&]|:[0-9]+(?:$|:))""")
    /**
     * Accepts one Latin or Greek letter, "dt", or a number with an optional decimal part, so
     * tokens like "a/2" count as ratios rather than paths.
     */
    private val ratioAtomPattern = Regex("""^(?:[A-Za-z\u03B1-\u03C9\u0391-\u03A9]|dt|[0-9]+(?:[.,][0-9]+)?)$""")
    private val trimSet = "\"'`*()[]{}<>.,;!?".toSet()

    init {
        val root = JsonParser.parseString(json).asJsonObject
        // Sorting longest source first makes firstOrNull in contentSegments prefer "ab" over "a"
        // when both start at the same position; equal lengths fall back to alphabetical order.
        knownFormulas = root.getAsJsonArray("mappings").map { it.asJsonObject }.map {
            Mapping(it["source"].asString, it["expression"].asString, it["standalone"].asBoolean)
        }.sortedWith(compareByDescending<Mapping> { it.source.graphemes().size }.thenBy { it.source })
        // Keys are the first UTF-16 unit of each source, so every source must be non-empty.
        byInitial = knownFormulas.groupBy { it.source[0] }
        knownVariables = root.getAsJsonArray("inlineVariables").map { it.asString }.map {
            // Splits at the first underscore, so "v_max_1" gives base "v" and index "max_1"; every
            // entry must contain an underscore.
            val index = it.indexOf('_')
            Variable(it, it.substring(0, index), it.substring(index + 1))
        }.sortedByDescending { it.source.graphemes().size }
        variablesBySource = knownVariables.associateBy { it.source }
        // The alternation keeps the longest-first order, so a longer name wins over a prefix of
        // it, and the lookarounds reject matches touching letters, digits or underscores.
        variablePattern = Regex(
            "(?<![\\p{L}\\p{Nd}_])(?:${knownVariables.joinToString("|") { Regex.escape(it.source) }})" +
                "(?![\\p{L}\\p{Nd}_])",
        )
    }

    fun contentSegments(text: String): List<Segment> {
        if (text.isEmpty()) return emptyList()
        val result = ArrayList<Segment>()
        var index = 0
        var proseStart = 0
        while (index < text.length) {
            val unit = text[index]
            // Matching starts only at the beginning of a code point, never on a combining mark or
            // the low half of a surrogate pair.
            val match = if (unit.isMark() || (unit.isLowSurrogate() && index > 0 && text[index - 1].isHighSurrogate())) null else {
                byInitial[unit].orEmpty().firstOrNull { mapping ->
                    text.startsWith(mapping.source, index) &&
                        boundaryBefore(text, index) &&
                        boundaryAfter(text, index + mapping.source.length) &&
                        (!mapping.standalone || standaloneContext(text, index))
                }
            }
            if (match == null) {
                index += 1
                continue
            }
            // Pending prose is flushed before each formula, and scanning resumes after the
            // formula, so matches never overlap.
            if (proseStart < index) result += Segment.Prose(text.substring(proseStart, index))
            val sourceEnd = index + match.source.length
            result += Segment.Formula(text.substring(index, sourceEnd), match.expression)
            proseStart = sourceEnd
            index = sourceEnd
        }
        if (proseStart < text.length) result += Segment.Prose(text.substring(proseStart))
        return result
    }

    fun containsFormula(text: String) = contentSegments(text).any { it is Segment.Formula }

    /**
     * Steps back over combining marks and one surrogate pair to find where the previous code point
     * starts, stopping at 0.
     */
    private fun previousStart(text: String, index: Int): Int {
        var previous = index - 1
        while (previous > 0 && text[previous].isMark()) previous -= 1
        if (previous > 0 && text[previous].isLowSurrogate() && text[previous - 1].isHighSurrogate()) previous -= 1
        return previous
    }

    private fun boundaryBefore(text: String, index: Int): Boolean {
        if (index <= 0) return true
        val start = previousStart(text, index)
        val previous = text.codePointAt(start)
        // A decimal separator between two digits does not start a new token.
        if ((previous == ','.code || previous == '.'.code) && text.codePointAt(index).swiftNumber() &&
            start > 0 && text.codePointAt(previousStart(text, start)).swiftNumber()
        ) return false
        return !previous.identifierPart() && previous != '/'.code && previous != '^'.code && previous != '\u2225'.code
    }

    /**
     * Skips whitespace and opening brackets or '*' backwards; a standalone mapping fails if the
     * first other character is '=' or '≈', so in "y = x" a standalone "x" stays prose, while text
     * at the very start passes.
     */
    private fun standaloneContext(text: String, index: Int): Boolean {
        var previous = index
        while (previous > 0) {
            previous = previousStart(text, previous)
            val value = text.codePointAt(previous)
            if (!value.swiftWhitespace() && value != '('.code && value != '['.code &&
                value != '{'.code && value != '*'.code
            ) return value != '='.code && value != '\u2248'.code
        }
        return true
    }

    private fun boundaryAfter(text: String, index: Int): Boolean {
        if (index >= text.length) return true
        // A trailing combining mark means the match would end inside a character.
        if (text[index].isMark()) return false
        val value = text.codePointAt(index)
        if (value.identifierPart() || value == '^'.code || value == '/'.code || value == '\u2225'.code) return false
        // A decimal separator followed by a digit continues the number.
        if ((value == ','.code || value == '.'.code) && index > 0 && text.codePointAt(previousStart(text, index)).swiftNumber()) {
            val next = index + Character.charCount(value)
            if (next < text.length && text.codePointAt(next).swiftNumber()) return false
        }
        return true
    }

    fun runs(text: String): List<Run> {
        if (text.isEmpty()) return emptyList()
        val ignored = protectedRanges(text)
        val result = ArrayList<Run>()
        var copied = 0
        for (match in variablePattern.findAll(text)) {
            val range = match.range
            // The inclusive ranges are tested for any overlap, so a variable inside a protected
            // word stays prose.
            if (ignored.any { it.first <= range.last && range.first <= it.last }) continue
            val variable = variablesBySource[match.value] ?: continue
            if (range.first > copied) result += Run.Prose(text.substring(copied, range.first))
            result += Run.Var(variable)
            // copied marks the first unit not yet emitted, so text between matches becomes prose
            // runs.
            copied = range.last + 1
        }
        if (copied < text.length) result += Run.Prose(text.substring(copied))
        return result
    }

    /**
     * Removing "**" first means run offsets refer to the stripped text, not the input.
     */
    fun accessibilityText(text: String) = runs(text.replace("**", "")).joinToString("") {
        when (it) {
            is Run.Prose -> it.source
            is Run.Var -> it.variable.spoken
        }
    }

    // Words that look like URLs, e-mail addresses, paths or file names are left untouched.
    private fun protectedRanges(text: String) = wordPattern.findAll(text).mapNotNull { word ->
        var lower = 0
        // Trims trimSet characters from the start first, then from the end, so "(a/b)." becomes
        // "a/b".
        var upper = word.value.length - 1
        var trimmingStart = true
        while (lower <= upper) {
            val character = word.value[if (trimmingStart) lower else upper]
            if (!trimSet.contains(character)) {
                if (trimmingStart) trimmingStart = false else break
            } else if (trimmingStart) lower++ else upper--
        }
        val token = word.value.subSequence(lower, upper + 1).toString()
        // A slash word is protected unless every component is a known variable or a ratio atom:
        // "x_1/2" stays eligible, "docs/readme" is protected.
        val protected = token.contains("://") || token.startsWith("www.") || token.contains("@") ||
            token.contains("\\") || filePattern.containsMatchIn(token) || token.contains("/") && token.split("/")
                .any { component -> variablesBySource[component] == null && !ratioAtomPattern.containsMatchIn(component) }
        if (protected) word.range else null
    }.toList()

    companion object {
        const val INDEX_SCALE = 0.72f
        const val INDEX_DROP = 0.20f

        // ". ; then" becomes "then"; text made only of '.', ';', ',', '·' and whitespace becomes
        // "", but a leading '·' in other text is kept.
        fun proseBetweenFormulas(value: String): String {
            val text = value.replace("**", "").trim { it.swiftWhitespace() }
            if (!text.any { !".;,\u00B7".contains(it) && !it.swiftWhitespace() }) return ""
            var result = text
            while (result.isNotEmpty() && result[0] == '.' || result.firstOrNull() == ';' || result.firstOrNull() == ',') {
                result = result.drop(1).trim { it.swiftWhitespace() }
            }
            return result
        }
    }
}
