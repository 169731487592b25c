package at.melratec.pro

import at.melratec.rechenkern.WBKind
import at.melratec.rechenkern.WBParameterDefinition
import at.melratec.rechenkern.WBUnit
import kotlin.math.abs

/**
 * In initialUnit, list order is irrelevant because units are ranked by scale. A value of 0.9995
 * times a unit's scale already selects that unit, so a rounded value still counts as having
 * reached it.
 */
object WorkshopParameterFields {
    /// Returns the parameter fields shown for a part kind.
    fun fields(kind: WBKind?): List<WBParameterDefinition> = when (kind) {
        // These four kinds override the shared definitions; every other kind, and a null kind,
        // falls through to WBParameterDefinition.fields.
        WBKind.resistor -> listOf(
            WBParameterDefinition(
                "resistance",
                "Widerstand",
                listOf(WBUnit.ohm, WBUnit.kiloohm, WBUnit.megaohm),
                ""
            )
        )
        WBKind.voltage -> listOf(
            WBParameterDefinition(
                "voltage",
                "Spannung",
                listOf(WBUnit.volt, WBUnit.millivolt),
                ""
            )
        )
        WBKind.capacitor -> listOf(
            WBParameterDefinition(
                "capacitance",
                "Kapazität",
                listOf(WBUnit.microfarad, WBUnit.nanofarad, WBUnit.millifarad),
                ""
            )
        )
        WBKind.lamp -> listOf(
            WBParameterDefinition(
                "ratedVoltage",
                "Nennspannung",
                listOf(WBUnit.volt),
                ""
            ),
            WBParameterDefinition(
                "ratedPower",
                "Nennleistung",
                listOf(WBUnit.watt),
                ""
            )
        )
        else -> WBParameterDefinition.fields(kind)
    }

    /// Chooses the largest unit the value reaches, or the smallest unit if it reaches none.
    fun initialUnit(field: WBParameterDefinition, value: Double): WBUnit {
        // The largest unit with at least 1 (after a small tolerance) — otherwise the smallest.
        return field.units
            .filter { abs(value) >= it.scale * 0.9995 }
            .maxByOrNull { it.scale }
            ?: field.units.minBy { it.scale }
    }
}
