/*
 * Checks that the parameter parser reads text in a chosen unit and converts it to base units. It
 * accepts a decimal comma and surrounding spaces. Input outside its dimension's range, or input
 * that cannot be read, raises WBError.
 */
package at.melratec.rechenkern

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class KernelParameterParserTest {
    @Test
    fun parsesDecimalCommaInTheChosenUnit() {
        // " 4,7 " in kiloohm becomes 4.7 × 1000 = 4700. The spaces are trimmed and the comma is
        // read as the decimal point.
        assertEquals(4700.0, WorkbenchParameterParser.parse(" 4,7 ", WBUnit.kiloohm, "resistance"), 1e-9)
        assertEquals(2.2e-7, WorkbenchParameterParser.parse("220", WBUnit.nanofarad, "capacitance"), 1e-20)
        assertEquals(-5.0, WorkbenchParameterParser.parse("-5", WBUnit.volt, "voltage"), 0.0)
        // Zero resistance passes only with allowsZero. The same text without the flag is one of
        // the rejected cases below.
        assertEquals(0.0, WorkbenchParameterParser.parse("0", WBUnit.ohm, "resistance", allowsZero = true), 0.0)
    }

    @Test
    fun rejectsValuesOutsideTheirDimension() {
        // The cases are zero and negative resistance, an overflowing exponent, non-numeric text, a
        // unit that doesn't match its dimension, a fractional count and a negative time. The
        // assertion message is the input text, so a failure names the case.
        listOf(
            Triple("0", WBUnit.ohm, "resistance"),
            Triple("-1", WBUnit.ohm, "resistance"),
            Triple("1e400", WBUnit.volt, "voltage"),
            Triple("abc", WBUnit.volt, "voltage"),
            Triple("1", WBUnit.volt, "current"),
            Triple("2,5", WBUnit.count, "integer"),
            Triple("-1", WBUnit.second, "time"),
        ).forEach { (text, unit, dimension) ->
            assertThrows(text, WBError::class.java) { WorkbenchParameterParser.parse(text, unit, dimension) }
        }
    }
}
