/*
 * Turns JSON numbers into a canonical shortest decimal form. canonicalize copies the tree and
 * rewrites numbers only beneath "parameters" or "extensions" keys, at any depth. Each number is
 * rounded through a double, and any value a double cannot hold exactly is rejected with
 * "inexactNumber".
 */
package at.melratec.pro

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.internal.LazilyParsedNumber
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

object WorkshopJSONPrecision {
    // Shortest decimal form (up to 17 significant digits) that parses back to the exact same double.
    @Throws(WorkshopTransferError::class)
    fun number(value: Double): String {
        if (!value.isFinite()) throw WorkshopTransferError("inexactNumber")
        // Handled separately to keep the sign: a negative raw-bit pattern means -0.0, which yields
        // "-0".
        if (value == 0.0) return if (value.toRawBits() < 0L) "-0" else "0"
        // BigDecimal(double) is the exact binary value; for 0.1 that is 0.1000000000000000055511…,
        // and rounding to one digit already gives 0.1, which parses back to the same bits.
        val decimal = BigDecimal(value)
        for (digits in 1..17) {
            val candidate = decimal.round(MathContext(digits, RoundingMode.HALF_EVEN))
                .stripTrailingZeros()
            // toString may use exponent form: 100.0 rounds at one digit to 1E+2, and
            // stripTrailingZeros keeps that scale, giving "1E+2".
            if (candidate.toDouble().toRawBits() == value.toRawBits()) return candidate.toString()
        }
        throw WorkshopTransferError("inexactNumber")
    }

    // Numbers are only normalized inside "parameters" and "extensions" subtrees.
    @Throws(WorkshopTransferError::class)
    fun canonicalize(tree: JsonElement, open: Boolean = false): JsonElement {
        if (tree.isJsonObject) {
            val result = JsonObject()
            tree.asJsonObject.entrySet().forEach { (key, value) ->
                result.add(key, canonicalize(
                    value,
                    open || key == "parameters" || key == "extensions"
                ))
            }
            return result
        }
        if (tree.isJsonArray) {
            val result = JsonArray()
            tree.asJsonArray.forEach { result.add(canonicalize(it, open)) }
            return result
        }
        if (open && tree.isJsonPrimitive && tree.asJsonPrimitive.isNumber) {
            val original = tree.asNumber
            val normalized = number(original.toDouble())
            // Doubles and floats are accepted as they are, since number() reproduces their exact
            // bits; other numbers must equal the normalized text exactly, so 9007199254740993
            // becomes the double 9007199254740992 and throws.
            val representsSameValue = when (original) {
                is Double, is Float -> true
                else -> tree.asBigDecimal.compareTo(BigDecimal(normalized)) == 0
            }
            if (!representsSameValue) throw WorkshopTransferError("inexactNumber")
            // Wraps the normalized string itself, so the primitive carries exactly that text.
            return JsonPrimitive(LazilyParsedNumber(normalized))
        }
        return tree
    }
}
