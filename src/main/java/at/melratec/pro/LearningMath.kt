/*
 * Turns a compact plain-text math notation into a MathExpr tree. The text is split into graphemes,
 * and a Parser turns those into tokens. The Parser then descends recursively through lines,
 * relations, sums, products, signs, scripts and single operands, each level calling the next
 * tighter one. A Parser holds a cursor into its own token list and a unitMode flag that is set
 * while inside unit(...), so each instance parses one source once. LearningMath.parse wraps this
 * in a bounded, lock-guarded cache that also remembers failures.
 */
package at.melratec.pro

/**
 * Characters in the three mark categories count, as do the listed extra characters. graphemes
 * attaches such a character to the previous entry.
 */
internal fun Char.isMark(): Boolean = when (Character.getType(this)) {
    Character.NON_SPACING_MARK.toInt(),
    Character.COMBINING_SPACING_MARK.toInt(),
    Character.ENCLOSING_MARK.toInt() -> true
    else -> this in '\uFE00'..'\uFE0F' || this == '\u200D'
}

internal fun Int.swiftLetter() = Character.isAlphabetic(this)
internal fun Int.swiftNumber() = when (Character.getType(this)) {
    Character.DECIMAL_DIGIT_NUMBER.toInt(),
    Character.LETTER_NUMBER.toInt(),
    Character.OTHER_NUMBER.toInt() -> true
    else -> false
}
/**
 * Either test is enough, so no-break spaces also count as whitespace.
 */
internal fun Int.swiftWhitespace() = Character.isWhitespace(this) || Character.isSpaceChar(this)
internal fun Char.swiftWhitespace() = code.swiftWhitespace()
internal fun Int.identifierPart() = swiftLetter() || swiftNumber() || this == '_'.code

/**
 * Splits the text by code point and appends a single-unit mark to the previous entry, so e
 * followed by a combining accent and then x gives two entries. A surrogate pair always starts a
 * new entry, and a leading mark stands alone. A character following U+200D that is not itself a
 * mark starts a new entry.
 */
fun String.graphemes(): List<String> {
    val text = this
    val values = mutableListOf<String>()
    var index = 0
    while (index < text.length) {
        val codePoint = text.codePointAt(index)
        val count = Character.charCount(codePoint)
        val next = text.substring(index, index + count)
        if (values.isNotEmpty() && count == 1 && text[index].isMark()) {
            values[values.lastIndex] += next
        } else {
            values += next
        }
        index += count
    }
    return values
}

object LearningMath {
    // Recently parsed sources together with their outcome, failures included.
    private val cache = object : LinkedHashMap<String, Result<MathExpr>>(256, 0.75F, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Result<MathExpr>>?): Boolean = size > 256
    }

    fun parse(source: String): MathExpr {
        // A cached failure rethrows the same stored exception object.
        synchronized(cache) { cache[source] }?.let { return it.getOrThrow() }
        // Parsing runs outside the lock, so two threads may parse the same source at once;
        // getOrPut keeps whichever result was stored first.
        val result: Result<MathExpr> = try {
            Result.success(Parser(source).parse())
        } catch (e: MathParseException) {
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(MathParseException("invalidSyntax"))
        }
        // Sources longer than 2048 characters are parsed on every call and never stored.
        if (source.length <= 2048) synchronized(cache) { cache.getOrPut(source) { result } }
        return result.getOrThrow()
    }

    /**
     * Only MathParseException is turned into null; other throwables propagate.
     */
    fun parseOrNull(source: String): MathExpr? = try { parse(source) } catch (e: MathParseException) { null }

    private fun cp(s: String): Int = s.codePointAt(0)
    /**
     * True only if every code point is in the range, not just the first; isUpper, by contrast,
     * looks only at the first code point.
     */
    private fun isGreek(s: String): Boolean = s.codePoints().allMatch { it in 0x0370..0x03FF }
    private fun isUpper(s: String): Boolean = Character.isUpperCase(cp(s))

    /**
     * Data-class tokens compare by source, which lets the parser test a token by equality against
     * values such as Operation(/) or Close(}). Tokens with a fixed symbol are singletons.
     */
    private sealed class Token {
        abstract val source: String

        data class Number(override val source: String) : Token()
        data class Word(override val source: String) : Token()
        data class Open(override val source: String) : Token()
        data class Close(override val source: String) : Token()
        data class Operation(override val source: String) : Token()
        data class Superscript(override val source: String) : Token()
        data class SubscriptText(override val source: String) : Token()

        object Power : Token() {
            override val source = "^"
        }

        object SubscriptMark : Token() {
            override val source = "_"
        }

        object RootMark : Token() {
            override val source = "√"
        }

        object Bar : Token() {
            override val source = "|"
        }

        object Separator : Token() {
            override val source = ";"
        }
    }

    /**
     * Tokenizing happens in the constructor, so creating a Parser can already throw. cursor is
     * never reset, so parse is called once per instance.
     */
    private class Parser(source: String) {
        private val tokens: List<Token> = tokenize(source)
        private var cursor = 0
        private var unitMode = false

        // Only the ASCII digits 0-9 count as number characters.
        private fun isDigit(symbol: String): Boolean = symbol.length == 1 && symbol[0] in '0'..'9'

        private fun tokenize(source: String): List<Token> {
            // Input that is empty or holds only whitespace, newlines included, is rejected before
            // it is split.
            if (source.isBlank() || source.all { it.swiftWhitespace() }) throw MathParseException("empty")
            val symbols = source.graphemes()
            // Two limits apply: 2048 graphemes of input and, after tokenizing, 512 tokens.
            if (symbols.size > 2048) throw MathParseException("tooComplex")
            val tokens = mutableListOf<Token>()
            var index = 0
            while (index < symbols.size) {
                val symbol = symbols[index]
                when {
                    // Newline is matched before the whitespace branch, which would otherwise drop
                    // it, so newline and ; both end a line.
                    symbol == "\n" || symbol == ";" -> {
                        tokens += Token.Separator
                        index++
                    }
                    cp(symbol).swiftWhitespace() -> index++
                    symbol in superscripts || symbol in subscripts -> {
                        val superscript = symbol in superscripts
                        val scriptMap = if (superscript) superscripts else subscripts
                        var scriptText = ""
                        while (index < symbols.size && symbols[index] in scriptMap) {
                            scriptText += scriptMap.getValue(symbols[index])
                            index++
                        }
                        tokens += if (superscript) Token.Superscript(scriptText) else Token.SubscriptText(scriptText)
                    }
                    isDigit(symbol) -> {
                        val number = StringBuilder(symbol)
                        index++
                        while (index < symbols.size) {
                            val next = symbols[index]
                            when {
                                isDigit(next) -> {
                                    number.append(next)
                                    index++
                                }
                                (next == "," || next == ".") && index + 1 < symbols.size && isDigit(symbols[index + 1]) -> {
                                    number.append(next)
                                    index++
                                }
                                else -> break
                            }
                        }
                        val value = number.toString().replace(",", ".").toDoubleOrNull()
                        if (value == null || !value.isFinite()) throw MathParseException("invalidSyntax")
                        // The token keeps the original separator; the dot replacement only serves
                        // the validity check.
                        tokens += Token.Number(number.toString())
                    }
                    // Words start with a letter, ° or %, but continue only with letters that are
                    // not script characters. So xⁿ splits into x and a superscript n, and x2
                    // splits into x and a number.
                    cp(symbol).swiftLetter() || symbol == "°" || symbol == "%" -> {
                        val word = StringBuilder(symbol)
                        index++
                        while (index < symbols.size && cp(symbols[index]).swiftLetter() && symbols[index] !in superscripts && symbols[index] !in subscripts) {
                            word.append(symbols[index])
                            index++
                        }
                        tokens += Token.Word(word.toString())
                    }
                    symbol == "(" || symbol == "[" || symbol == "{" -> {
                        tokens += Token.Open(symbol)
                        index++
                    }
                    symbol == ")" || symbol == "]" || symbol == "}" -> {
                        tokens += Token.Close(symbol)
                        index++
                    }
                    // Hyphen and minus sign share one Operation(−), and *, × and · share
                    // Operation(·), so later stages compare against a single symbol.
                    symbol == "-" || symbol == "−" -> {
                        tokens += Token.Operation("−")
                        index++
                    }
                    symbol == "*" || symbol == "×" || symbol == "·" -> {
                        tokens += Token.Operation("·")
                        index++
                    }
                    symbol in listOf("+", "=", "<", ">", ",", "/", "±", "≈", "≃", "≠", "≤", "≥", "→", "…", "∥", ".") -> {
                        tokens += Token.Operation(symbol)
                        index++
                    }
                    symbol == "^" -> {
                        tokens += Token.Power
                        index++
                    }
                    symbol == "_" -> {
                        tokens += Token.SubscriptMark
                        index++
                    }
                    symbol == "√" -> {
                        tokens += Token.RootMark
                        index++
                    }
                    symbol == "|" -> {
                        tokens += Token.Bar
                        index++
                    }
                    else -> throw MathParseException("unsupportedSymbol($symbol)")
                }
            }
            if (tokens.size > 512) throw MathParseException("tooComplex")
            return tokens
        }

        private val next: Token? get() = tokens.getOrNull(cursor)
        /**
         * Advances even past the end, where it returns null.
         */
        private fun take(): Token? = next.also { cursor++ }
        private fun isOp(token: Token?, vararg values: String): Boolean = token is Token.Operation && token.source in values

        /**
         * Any token left after the last line, such as a stray ), makes the whole input invalid.
         */
        fun parse(): MathExpr {
            val lines = mutableListOf(relation())
            while (next == Token.Separator) {
                cursor++
                lines += relation()
            }
            if (cursor != tokens.size) throw MathParseException("invalidSyntax")
            return if (lines.size == 1) lines[0] else MathExpr.Lines(lines)
        }

        /**
         * Relations stay flat: a<b≤c becomes one Row of a, <, b, ≤, c, not a nested tree. depth
         * counts nested groups and signs, and reaching 32 raises tooComplex. stopAtBar is handed
         * down so that a | inside |...| closes the group instead of starting an implicit factor.
         */
        private fun relation(depth: Int = 0, stopAtBar: Boolean = false): MathExpr {
            if (depth >= 32) throw MathParseException("tooComplex")
            fun row(values: List<MathExpr>): MathExpr = if (values.size == 1) values[0] else MathExpr.Row(values)
            val values = mutableListOf(sum(depth, stopAtBar))
            val relations = setOf("=", "≈", "≃", "≠", "<", ">", "≤", "≥", "→")
            while ((next as? Token.Operation)?.source in relations) {
                val op = next as Token.Operation
                cursor++
                values += MathExpr.Atom(op.source, MathExpr.Style.OPERATION)
                values += sum(depth, stopAtBar)
            }
            return row(values)
        }

        /**
         * Same flat layout as relation: a+b−c is one Row of five entries.
         */
        private fun sum(depth: Int, stopAtBar: Boolean): MathExpr {
            fun row(values: List<MathExpr>): MathExpr = if (values.size == 1) values[0] else MathExpr.Row(values)
            val values = mutableListOf(product(depth, stopAtBar))
            while ((next as? Token.Operation)?.source in setOf("+", "−", "±", "…")) {
                val op = next as Token.Operation
                cursor++
                values += MathExpr.Atom(op.source, MathExpr.Style.OPERATION)
                values += product(depth, stopAtBar)
            }
            return row(values)
        }

        /**
         * A / takes everything built so far in this product as its numerator, so a·b/c and a b/c
         * both give a fraction with the row over c. Round parentheses are dropped on both sides,
         * so (a+b)/(c) becomes a+b over c.
         */
        private fun product(depth: Int, stopAtBar: Boolean): MathExpr {
            var value = unary(depth)
            while (true) {
                val token = next ?: break
                when {
                    token == Token.Operation("/") -> {
                        cursor++
                        value = MathExpr.Fraction(value.ungroup(), unary(depth).ungroup())
                    }
                    token == Token.Operation("·") || token == Token.Operation("∥") -> {
                        cursor++
                        value = MathExpr.Row(listOf(value, MathExpr.Atom(token.source, MathExpr.Style.OPERATION), unary(depth)))
                    }
                    // Juxtaposition multiplies: 2x becomes 2, ·, x. Inside unit(...), or before
                    // the word unit, no dot is inserted, so 5 unit(m) places 5 directly beside the
                    // unit.
                    token.startsAtom() && !(stopAtBar && token == Token.Bar) -> {
                        val unit = token == Token.Word("unit") || unitMode
                        val right = unary(depth)
                        value = if (unit) MathExpr.Row(listOf(value, right)) else MathExpr.Row(listOf(value, MathExpr.Atom("·", MathExpr.Style.OPERATION), right))
                    }
                    else -> break
                }
            }
            return value
        }

        /**
         * Tokens that can begin an implicit factor; script, operation and closing tokens cannot.
         */
        private fun Token.startsAtom(): Boolean = this is Token.Number || this is Token.Word || this is Token.Open || this == Token.RootMark || this == Token.Bar

        /**
         * Each prefix sign nests its operand one level deeper: −−x is Row(−, Row(−, x)), so 32
         * stacked signs reach the depth limit.
         */
        private fun unary(depth: Int): MathExpr {
            if (depth >= 32) throw MathParseException("tooComplex")
            (next as? Token.Operation)?.let { token ->
                if (token.source in listOf("−", "+", "±")) {
                    cursor++
                    return MathExpr.Row(listOf(MathExpr.Atom(token.source, MathExpr.Style.OPERATION), unary(depth + 1)))
                }
            }
            return postfix(depth)
        }

        /**
         * Gathers at most one upper and one lower script for the operand, in either order. A
         * second script of the same kind throws, so x²^3 and x_1_2 are invalid.
         */
        private fun postfix(depth: Int): MathExpr {
            var value = primary(depth)
            var lower: MathExpr? = null
            var upper: MathExpr? = null
            fun done(): MathExpr = if (lower == null && upper == null) value else MathExpr.Script(value, lower, upper)
            while (true) {
                val token = next ?: return done()
                when {
                    token == Token.Power -> {
                        if (upper != null) throw MathParseException("invalidSyntax")
                        cursor++
                        upper = exponent(depth + 1).ungroup()
                    }
                    token == Token.SubscriptMark -> {
                        if (lower != null) throw MathParseException("invalidSyntax")
                        cursor++
                        lower = indexLabel()
                    }
                    token is Token.Superscript -> {
                        if (upper != null) throw MathParseException("invalidSyntax")
                        cursor++
                        upper = Parser(token.source).parse()
                    }
                    token is Token.SubscriptText -> {
                        if (lower != null) throw MathParseException("invalidSyntax")
                        cursor++
                        lower = MathExpr.Atom(token.source, MathExpr.Style.LABEL)
                    }
                    // A call needs a callable base: f(x) becomes an application with argument x.
                    // Scripts collected so far move onto the callee, as in f²(x), and scripts
                    // after the call start out empty.
                    token == Token.Open("(") && value.isCallable() -> {
                        val callee = if (lower != null || upper != null) MathExpr.Script(value, lower, upper) else value
                        value = MathExpr.Application(callee, primary(depth + 1).ungroup())
                        lower = null
                        upper = null
                    }
                    // A number written right after a bare variable becomes its subscript label, so
                    // x2 is x with lower 2, but only while no script is attached yet.
                    token is Token.Number && lower == null && upper == null && value is MathExpr.Atom && value.style == MathExpr.Style.VARIABLE -> {
                        cursor++
                        lower = MathExpr.Atom(token.source, MathExpr.Style.LABEL)
                    }
                    else -> return done()
                }
                // When the value is itself a Script, its base is unwrapped, and its scripts fill
                // only the slots that are still empty.
                value.let { current ->
                    if (current is MathExpr.Script) {
                        value = current.base
                        lower = lower ?: current.lower
                        upper = upper ?: current.upper
                    }
                }
            }
        }

        /**
         * An exponent takes an optional sign and a single operand and chains to the right: 2^3^4
         * is 2 raised to 3^4. In x^2y the exponent is only 2, and y follows as a separate factor.
         */
        private fun exponent(depth: Int): MathExpr {
            if (depth >= 32) throw MathParseException("tooComplex")
            (next as? Token.Operation)?.let { token ->
                if (token.source in listOf("−", "+")) {
                    cursor++
                    return MathExpr.Row(listOf(MathExpr.Atom(token.source, MathExpr.Style.OPERATION), exponent(depth + 1)))
                }
            }
            val base = primary(depth)
            return if (next == Token.Power) {
                cursor++
                MathExpr.Script(base, null, exponent(depth + 1).ungroup())
            } else {
                base
            }
        }

        /**
         * Braced labels concatenate words, numbers, subscript text and the operations , → + −
         * without spaces, so _{a,b} gives the label a,b. Such a label must be non-empty, at most
         * 40 graphemes long and closed by }. Without braces exactly one word or number follows, so
         * _ab labels ab.
         */
        private fun indexLabel(): MathExpr {
            if (next == Token.Open("{")) {
                cursor++
                val label = StringBuilder()
                while (next != null && next != Token.Close("}")) {
                    val token = next ?: break
                    when (token) {
                        is Token.Word, is Token.Number, is Token.SubscriptText -> label.append(token.source)
                        is Token.Operation -> if (token.source in listOf(",", "→", "+", "−")) label.append(token.source) else throw MathParseException("invalidSyntax")
                        else -> throw MathParseException("invalidSyntax")
                    }
                    cursor++
                }
                if (next != Token.Close("}") || label.isEmpty() || label.toString().graphemes().size > 40) throw MathParseException("invalidSyntax")
                cursor++
                return MathExpr.Atom(label.toString(), MathExpr.Style.LABEL)
            }
            val token = take()
            if (token !is Token.Word && token !is Token.Number) throw MathParseException("invalidSyntax")
            return MathExpr.Atom(token.source, MathExpr.Style.LABEL)
        }

        private fun primary(depth: Int): MathExpr {
            if (depth >= 32) throw MathParseException("tooComplex")
            val token = take() ?: throw MathParseException("invalidSyntax")
            return when (token) {
                is Token.Number -> MathExpr.Atom(token.source, MathExpr.Style.NUMBER)
                is Token.Word -> when {
                    // text(...) joins words and numbers with single spaces and appends . and ,
                    // directly, so text(in m, total) yields in m, total. The result must be
                    // non-empty and at most 60 graphemes long, and any other token inside throws.
                    token.source == "text" -> {
                        if (next != Token.Open("(")) throw MathParseException("invalidSyntax")
                        cursor++
                        val text = StringBuilder()
                        while (next != null && next != Token.Close(")")) {
                            val part = next ?: break
                            when (part) {
                                is Token.Word, is Token.Number -> text.append(if (text.isEmpty()) "" else " ").append(part.source)
                                Token.Operation(".") -> text.append(part.source)
                                Token.Operation(",") -> text.append(part.source)
                                else -> throw MathParseException("invalidSyntax")
                            }
                            cursor++
                        }
                        if (next != Token.Close(")") || text.isEmpty() || text.toString().graphemes().size > 60) throw MathParseException("invalidSyntax")
                        cursor++
                        MathExpr.Atom(text.toString(), MathExpr.Style.LABEL)
                    }
                    token.source == "unit" -> {
                        // Nested unit(...) is rejected. An exception inside leaves unitMode set,
                        // but it also ends this Parser's use.
                        if (unitMode || next != Token.Open("(")) throw MathParseException("invalidSyntax")
                        cursor++
                        unitMode = true
                        val value = relation(depth + 1)
                        if (next != Token.Close(")")) throw MathParseException("invalidSyntax")
                        cursor++
                        unitMode = false
                        value
                    }
                    // In unit mode every remaining word must be listed in MathExpr.spokenUnits and
                    // becomes a UNIT atom. text(...) is matched earlier and so still works inside
                    // unit(...).
                    unitMode -> {
                        if (token.source !in MathExpr.spokenUnits) throw MathParseException("unsupportedSymbol(${token.source})")
                        MathExpr.Atom(token.source, MathExpr.Style.UNIT)
                    }
                    token.source in listOf("sqrt", "vec", "hat") || token.source in functions -> {
                        // The argument is either a group with its round parentheses dropped or a
                        // single postfix operand, so sin x² applies sin to x². A run such as sinx
                        // is a single token, matches no rule and is unsupported.
                        val argument = if (next == Token.Open("(")) primary(depth + 1).ungroup() else postfix(depth + 1)
                        when (token.source) {
                            "sqrt" -> MathExpr.Root(argument)
                            "vec" -> MathExpr.Accent(MathExpr.AccentKind.VECTOR, argument)
                            "hat" -> MathExpr.Accent(MathExpr.AccentKind.HAT, argument)
                            else -> MathExpr.Function(token.source, argument)
                        }
                    }
                    token.source == "pi" -> MathExpr.Atom("π", MathExpr.Style.VARIABLE)
                    // A two-grapheme word starting with d is a differential, so dx becomes d of x.
                    // This test comes before the single-letter and Δ rules.
                    token.source.graphemes().let { graphemes -> token.source.startsWith("d") && graphemes.size == 2 } -> MathExpr.Differential(MathExpr.Atom(token.source.graphemes()[1], MathExpr.Style.VARIABLE))
                    token.source.graphemes().size == 1 || token.source.startsWith("Δ") && token.source.graphemes().size == 2 -> MathExpr.Atom(token.source, MathExpr.Style.VARIABLE)
                    // Up to eight uppercase or Greek graphemes split into separate variables, so
                    // ABC becomes A, B, C side by side. A lowercase run such as abc is
                    // unsupported.
                    token.source.graphemes().all { isUpper(it) || isGreek(it) } && token.source.graphemes().size <= 8 -> MathExpr.Row(token.source.graphemes().map { MathExpr.Atom(it, MathExpr.Style.VARIABLE) })
                    else -> throw MathParseException("unsupportedSymbol(${token.source})")
                }
                is Token.Open -> {
                    // Braces are parsed like parentheses and emitted with round delimiters, so
                    // ungroup strips them too; brackets stay square. A mismatched closer, as in
                    // (a], throws.
                    val closing = when (token.source) {
                        "(" -> ")"
                        "[" -> "]"
                        else -> "}"
                    }
                    val value = relation(depth + 1)
                    if (next != Token.Close(closing)) throw MathParseException("invalidSyntax")
                    cursor++
                    return MathExpr.Fenced(value, if (token.source == "{") "(" else token.source, if (closing == "}") ")" else closing)
                }
                // √ applies to one postfix operand, so √x² covers x², and √(a+b) drops the
                // parentheses.
                Token.RootMark -> return MathExpr.Root(postfix(depth + 1).ungroup())
                Token.Bar -> {
                    // With stopAtBar, implicit products stop at the next |, which must then close
                    // the group.
                    val value = relation(depth + 1, true)
                    if (next != Token.Bar) throw MathParseException("invalidSyntax")
                    cursor++
                    return MathExpr.Fenced(value, "|", "|")
                }
                else -> throw MathParseException("invalidSyntax")
            }
        }

        /**
         * Numbers are not callable, so 2(x) is parsed as a product, not as a call.
         */
        private fun MathExpr.isCallable(): Boolean = this is MathExpr.Atom && style == MathExpr.Style.VARIABLE || this is MathExpr.Script || this is MathExpr.Accent
        /**
         * Only round-delimited Fenced values are unwrapped; square brackets and bars are kept.
         */
        private fun MathExpr.ungroup(): MathExpr = (this as? MathExpr.Fenced)?.takeIf { it.left == "(" && it.right == ")" }?.value ?: this
    }

    private val functions = setOf("sin", "cos", "tan", "arcsin", "arccos", "arctan", "ln", "lg", "log", "exp")
    /**
     * Script characters map to plain text that the tokenizer and a nested Parser accept.
     * Superscript minus maps to the same − that the tokenizer produces for hyphens.
     */
    private val superscripts = mapOf("⁰" to "0", "¹" to "1", "²" to "2", "³" to "3", "⁴" to "4", "⁵" to "5", "⁶" to "6", "⁷" to "7", "⁸" to "8", "⁹" to "9", "⁺" to "+", "⁻" to "−", "⁽" to "(", "⁾" to ")", "ⁿ" to "n", "ⁱ" to "i")
    private val subscripts = mapOf("₀" to "0", "₁" to "1", "₂" to "2", "₃" to "3", "₄" to "4", "₅" to "5", "₆" to "6", "₇" to "7", "₈" to "8", "₉" to "9", "₊" to "+", "₋" to "−", "ₙ" to "n", "ₖ" to "k", "ₘ" to "m", "ₐ" to "a", "ₑ" to "e", "ₒ" to "o", "ₓ" to "x")
}
