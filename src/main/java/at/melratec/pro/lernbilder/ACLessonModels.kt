package at.melratec.pro.lernbilder

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Fixed-point formatter for lesson numbers; deliberately not
 * locale-aware.
 */
fun posixFixed(value: Double, digits: Int): String =
    BigDecimal(value)
        .setScale(digits, RoundingMode.HALF_EVEN)
        .toPlainString()

@JvmName("posixFixedOf") fun Double.posixFixed(digits: Int): String = posixFixed(this, digits)
