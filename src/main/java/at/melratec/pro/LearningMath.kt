package at.melratec.pro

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
internal fun Int.swiftWhitespace() = Character.isWhitespace(this) || Character.isSpaceChar(this)
internal fun Char.swiftWhitespace() = code.swiftWhitespace()
internal fun Int.identifierPart() = swiftLetter() || swiftNumber() || this == '_'.code

/**
 * Splits text into code points and appends each following single-char mark to the previous entry.
 * For example, "e" followed by U+0301 and then "x" gives two entries. A leading mark stands alone.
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
