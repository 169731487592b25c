/*
 * Formats doubles to three significant digits with a decimal comma and an SI prefix, switching to
 * scientific notation for very small or very large magnitudes.
 */
package at.melratec.rechenkern

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.abs

object WBNumberFormat {
    private val precision = MathContext(3, RoundingMode.HALF_EVEN)

    private fun decimal(value: Double, scientific: Boolean): String {
        // Zero is handled separately so that negative zero keeps its sign as "-0".
        if (value == 0.0) return if (value.toRawBits() < 0) "-0" else "0"
        val decimal = BigDecimal.valueOf(value)
            .round(precision)
            .stripTrailingZeros()
        return if (scientific) {
            // For 1.23e-13, the unscaled value is 123, the scale 15 and the precision 3, so the
            // exponent is 3 - 15 - 1 = -13, giving "1,23E-13".
            val exponent = decimal.precision() - decimal.scale() - 1
            decimal.movePointLeft(exponent).stripTrailingZeros().toPlainString()
                .replace('.', ',') + "E$exponent"
        } else {
            decimal.toPlainString().replace('.', ',')
        }
    }

    fun value(value: Double, unit: String): String {
        if (!value.isFinite()) return "\u2014"
        val magnitude = abs(value)
        // The 0.9995 factor catches values that rounding would lift to 1000 M, such as 999.6e6.
        val useScientific = value != 0.0 &&
            (magnitude < 1e-12 ||
                magnitude >= 1e9 * 0.9995)
        if (useScientific) return "${decimal(value, true)} $unit"

        val scaled = if (value == 0.0) {
            1.0 to ""
        } else {
            listOf(
                1e6 to "M",
                1e3 to "k",
                1.0 to "",
                1e-3 to "m",
                1e-6 to "\u00b5",
                1e-9 to "n",
                1e-12 to "p",
            ).firstOrNull {
                // With the same factor, 999.6 takes the k prefix and prints "1 k" instead of
                // "1000".
                magnitude >= it.first * 0.9995
            } ?: (1e-12 to "p")
        }
        return "${decimal(value / scaled.first, false)} ${scaled.second}$unit"
    }
}
