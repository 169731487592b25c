/*
 * Builds readings for every lamp and LED part: voltage from the model, current from the given map,
 * power, and a rated value. LEDs also get their non-negative current divided by 0.02. Any
 * non-finite value or negative power fails checkNumerical.
 */
package at.melratec.rechenkern

import kotlin.math.abs

object WorkbenchLamp {
    fun readings(model: MNAModel, state: DoubleArray, currents: Map<String, Double>): Map<String, WBLampReading> =
        buildMap {
            model.netlist.parts.filter { it.kind == WBKind.lamp || it.kind == WBKind.led }.forEach { part ->
                val voltage = model.voltage(part, state)
                // A part missing from currents is treated as carrying no current.
                val current = currents[part.id] ?: 0.0
                val power = voltage * current
                // For an LED the rated value is 2% of |voltage| with a floor of 1e-12, which keeps
                // power/rated finite; 2 V gives 0.04.
                val rated = if (part.kind == WBKind.led) maxOf(1e-12, abs(voltage) * 0.02) else part.number("ratedPower")
                checkNumerical(voltage.isFinite() && current.isFinite() && power.isFinite() && power >= 0 && (power / rated).isFinite())
                put(
                    part.id,
                    WBLampReading(
                        voltage,
                        current,
                        power,
                        rated,
                        if (part.kind == WBKind.led) maxOf(0.0, current) / 0.02 else null,
                    ),
                )
            }
        }
}
