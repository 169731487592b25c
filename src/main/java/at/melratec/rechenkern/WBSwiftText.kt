/*
 * Formats doubles as text. `shortest` finds the fewest significant digits that still convert back
 * to the same double, and each public formatter builds on that. `g12` and `fraction3` group
 * thousands with dots and use a decimal comma. `description` uses a decimal dot and a lower-case
 * exponent.
 */
package at.melratec.rechenkern

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.absoluteValue

object WBSwiftText {
    private fun shortest(value: Double): BigDecimal {
        val exact = BigDecimal(value)
        // Precision grows until the value round-trips. For 0.1, one digit already converts back to
        // 0.1, so the binary expansion's tail is dropped.
        for (precision in 1..17) {
            val rounded = exact.round(MathContext(precision, RoundingMode.HALF_EVEN))
            if (rounded.toDouble() == value) return rounded
        }
        return exact
    }

    /**
     * Decimal exponent of the leading digit: 1234.5 (precision 5, scale 1) gives 3, and 0.00012
     * gives -4.
     */
    private fun exponent(value: BigDecimal) = value.precision() - value.scale() - 1

    private fun grouped(value: BigDecimal): String {
        val raw = value.toPlainString()
        val separator = raw.indexOf('.')
        val whole = if (separator < 0) raw else raw.substring(0, separator)
        // Groups digits from the right in threes, so "1234567" becomes "1.234.567".
        val integer = whole.reversed().chunked(3).joinToString(".").reversed()
        return if (separator < 0) integer else "$integer,${raw.substring(separator + 1)}"
    }

    fun g12(value: Double): String {
        if (!value.isFinite()) return value.toString()
        if (value == 0.0) return "0"
        val shortest = shortest(value).abs()
        val prefix = if (value < 0) "-" else ""
        // Exponents from -4 to 11 print in grouped plain form; others print in scientific form
        // with 12 significant digits.
        return if (exponent(shortest) in -4..11) {
            prefix + grouped(shortest.round(MathContext(12, RoundingMode.HALF_EVEN)).stripTrailingZeros())
        } else {
            val significant = shortest.round(MathContext(12, RoundingMode.HALF_EVEN))
            // The exponent is recomputed after rounding, because a carry such as 9.99…95E-5
            // becoming 1E-4 shifts it.
            val power = exponent(significant)
            val mantissa = significant.movePointLeft(power).stripTrailingZeros().toPlainString().replace('.', ',')
            // The exponent has at least two digits, so 1.5e20 gives "1,5E+20".
            val sign = if (power < 0) "-" else "+"
            "$prefix${mantissa}E$sign" + power.absoluteValue.toString().padStart(2, '0')
        }
    }

    fun description(value: Double): String {
        if (value.isNaN()) return "nan"
        if (value.isInfinite()) return if (value > 0) "inf" else "-inf"
        // 1 divided by negative zero is negative infinity, which tells -0.0 apart from 0.0.
        if (value == 0.0) return if ((1 / value) < 0) "-0.0" else "0.0"
        val shortest = shortest(value).abs()
        val exponent = exponent(shortest)
        val prefix = if (value < 0) "-" else ""
        return if (exponent in -4..15) {
            val plain = shortest.stripTrailingZeros().toPlainString()
            prefix + if ('.' in plain) plain else "$plain.0"
        } else {
            val mantissa = shortest.movePointLeft(exponent).stripTrailingZeros().toPlainString()
            val sign = if (exponent < 0) "-" else "+"
            prefix + mantissa + "e$sign" + exponent.absoluteValue.toString().padStart(2, '0')
        }
    }

    fun fraction3(value: Double): String {
        if (!value.isFinite()) return value.toString()
        // Rounds half-even to three decimals: 2.0005 becomes 2.000, printed as "2".
        val rounded = shortest(value).setScale(3, RoundingMode.HALF_EVEN)
        // Values that round to zero, such as -0.0004, print as "0" with no sign.
        if (rounded.signum() == 0) return "0"
        val prefix = if (rounded.signum() < 0) "-" else ""
        return prefix + grouped(rounded.abs().stripTrailingZeros())
    }
}
