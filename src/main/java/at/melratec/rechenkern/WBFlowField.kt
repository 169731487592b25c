/*
 * Pairs an optional time with insertion-ordered, string-keyed maps of wire current and voltage
 * measurements.
 */
package at.melratec.rechenkern

import java.util.LinkedHashMap

data class WBFlowField(
    val time: Double?,
    val wireCurrents: MutableMap<String, WBMeasurement> = LinkedHashMap(),
    val wireVoltages: MutableMap<String, WBMeasurement> = LinkedHashMap(),
)
