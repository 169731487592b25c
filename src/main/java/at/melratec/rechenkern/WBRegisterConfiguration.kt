/*
 * Reads a logic register part's parameters on construction and rejects any out-of-range value
 * through wbCheck.
 */
package at.melratec.rechenkern

import kotlin.math.round as rint

class WBRegisterConfiguration(private val p: WBPart) {
    val kind = p.kind?.takeIf(WBKind::isLogicRegister) ?: throw WBError("invalidState")
    /**
     * Only logicCounter4 reads modulus (an integer from 2 to 16); other kinds fix it at 16.
     */
    val modulus = if (kind == WBKind.logicCounter4) integer("modulus", 2.0..16.0) else 16
    /**
     * Must follow modulus, since its bound is modulus - 1: modulus 10 allows 0 to 9.
     */
    val initial = integer("initialValue", 0.0..(modulus - 1).toDouble())
    val setup = p.number("setupTime")
    val hold = p.number("holdTime")

    init {
        wbCheck(
            setup in 1e-8..1e-3 && hold in 1e-8..1e-3,
            "invalidParameter",
            "Setup-/Hold-Zeit (10 ns bis 1 ms)"
        )
    }

    /**
     * Rejects fractions through the rounding test: 2.5 rounds to 3.0, which differs from 2.5, so
     * it fails.
     */
    private fun integer(key: String, range: ClosedFloatingPointRange<Double>): Int {
        val value = p.number(key)
        wbCheck(
            value in range && rint(value) == value,
            "invalidParameter",
            key
        )
        return value.toInt()
    }

    /**
     * Input order differs: the counter uses clock 0, enable 1, data 2; other kinds use data 0,
     * clock 1, enable 2.
     */
    val clockIndex get() = if (kind == WBKind.logicCounter4) 0 else 1
    val enableIndex get() = if (kind == WBKind.logicCounter4) 1 else 2
    val dataIndex get() = if (kind == WBKind.logicCounter4) 2 else 0
}
