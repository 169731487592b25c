/*
 * Holds one measured value with its status and unit, checks that value and status agree, and
 * renders either the formatted value or a dash followed by the status text.
 */
package at.melratec.rechenkern

import kotlin.math.abs

data class WBMeasurement(
    val value: Double?,
    val status: WBMeasurementStatus,
    val unit: String,
) {
    // A value exists exactly when the status is defined, and it must be finite.
    fun validate() {
        checkNumerical(
            (status == WBMeasurementStatus.defined) == (value != null) &&
                (value == null || abs(value) <= Double.MAX_VALUE)
        )
    }

    companion object {
        /**
         * Builds a measurement with no value; passing defined gives one that fails validate.
         */
        fun absent(status: WBMeasurementStatus, unit: String): WBMeasurement {
            return WBMeasurement(null, status, unit)
        }
    }

    val reason: String?
        get() = if (status == WBMeasurementStatus.defined) null else status.text

    val displayText: String
        get() = if (value != null && status == WBMeasurementStatus.defined) WBNumberFormat.value(value, unit)
        else "— · ${status.text}"

    val formatted: String
        get() = displayText
}
