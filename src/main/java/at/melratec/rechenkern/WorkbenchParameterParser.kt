/*
 * Parses typed parameter text into a scaled number, accepting either comma or dot as the decimal
 * separator. Text that breaks a syntax, range or dimension rule raises WBError "invalidParameter".
 */
package at.melratec.rechenkern

object WorkbenchParameterParser {
    private val number = Regex("^[+-]?(?:[0-9]+(?:[.,][0-9]*)?|[.,][0-9]+)(?:[eE][+-]?[0-9]+)?$")

    fun parse(text: String, unit: WBUnit, dimension: String, allowsZero: Boolean = false): Double {
        // Also strips Unicode space characters such as the no-break space.
        val trimmed = text.trim { it.isWhitespace() || Character.isSpaceChar(it) }
        wbCheck(unit.dimension == dimension && number.matches(trimmed), "invalidParameter", dimension)
        val magnitude = trimmed.replace(',', '.').toDoubleOrNull() ?: throw WBError("invalidParameter", dimension)
        // Text like "1e999" parses to infinity and is rejected here.
        wbCheck(Math.abs(magnitude) <= Double.MAX_VALUE, "invalidParameter", dimension)
        val value = magnitude * unit.scale
        // Also rejects underflow, where a nonzero magnitude scales to exactly zero.
        wbCheck(Math.abs(value) <= Double.MAX_VALUE && (magnitude == 0.0 || value != 0.0), "invalidParameter", dimension)
        if (dimension == "integer" && (value < 0.0 || Math.rint(value) != value)) throw WBError("invalidParameter", dimension)
        if (dimension == "time" && value < 0.0) throw WBError("invalidParameter", dimension)
        // Only the listed dimensions accept zero or negative values. Any other dimension needs a
        // positive value, or exactly zero when allowsZero is set.
        if (dimension !in setOf("sourceGain", "transconductance", "transresistance", "coupling", "integer", "voltage", "current", "phase", "time", "motion", "illuminance", "temperature", "level", "inverseVoltage") && value <= 0.0 && !(allowsZero && value == 0.0)) {
            throw WBError("invalidParameter", dimension)
        }
        return value
    }
}
