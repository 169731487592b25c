/*
 * WBPart holds one circuit part: its placement, its catalog values in a loosely typed parameter
 * map and its pin order. Its kind is looked up in WorkbenchModelRegistry from the model ID on
 * every access. Switch state is read from that parameter map, and the result depends on the kind.
 * conductivePairs combines kind and switch state into pairs of pin indices that conduct.
 * resistance and number turn missing or invalid values into a WBError with the code
 * "invalidParameter".
 */
package at.melratec.rechenkern

import java.util.UUID
import kotlin.math.abs

/**
 * Bauteil im Modell-Kern. [model] ist die Modell-ID, über die [WorkbenchModelRegistry] die
 * Bauteilart liefert.
 */
data class WBPart(
    var id: String = UUID.randomUUID().toString(),
    var model: String,
    var label: String = "",
    var position: WBPoint = WBPoint(),
    /** Rotation in 90-Grad-Schritten. */
    var quarterTurns: Int = 0,
    /** Spiegelung. */
    var mirrored: Boolean = false,
    /** Katalogfelder des Bauteils ("resistance", "ratedVoltage", ...). */
    var parameters: Map<String, Any> = emptyMap(),
    /** Port-Reihenfolge (z.B. ["p0","p1"]). */
    var pinIDs: List<String> = listOf("p0", "p1"),
    /** Zusätzliche Daten; hier nicht ausgewertet. */
    var extensions: Map<String, Any> = emptyMap(),
) {
    /** Bauteilart aus der [WorkbenchModelRegistry]. */
    val kind: WBKind?
        get() = WorkbenchModelRegistry.kind(model)

    /**
     * Numerischer Katalogwert. Fehlt der Wert, ist er keine Zahl oder nicht-finit, bricht der
     * Aufruf mit "invalidParameter" ab.
     */
    fun number(key: String): Double {
        // Only real Number instances pass, so a string such as "5" becomes null and is rejected.
        val value = parameters[key] as? Number
        val d = value?.toDouble()
        // abs(d).isFinite() is false for NaN and for both infinities, so these values are rejected
        // too.
        if (d == null || !abs(d).isFinite()) {
            throw WBError("invalidParameter", key)
        }
        return d
    }

    // --- Schaltzustände ---

    val pressed: Boolean get() = parameters["pressed"] == true
    /**
     * These flags compare with true, so a missing key or a string "true" both read as false.
     */
    val initialContact: Boolean get() = parameters["initialContact"] == true
    val closed: Boolean get() = parameters["closed"] == true

    /** Der aktuelle Schaltzustand, je nach Bauteilart. */
    val switchState: Boolean
        get() = when (kind) {
            WBKind.relay -> initialContact
            WBKind.pushButton -> pressed
            // A stop button is inverted: it conducts while it is not pressed.
            WBKind.stopButton -> !pressed
            // Only a position of exactly 2 counts as switched, whether stored as Int or Double; 1
            // or a missing value gives false.
            WBKind.changeover, WBKind.crossover ->
                (parameters["position"] as? Number)?.toDouble() == 2.0
            else -> closed
        }

    /** Wahlschalterstellung 0, 1 oder 2; andere Werte ergeben 0. */
    val selectorPosition: Int
        get() {
            val raw = (parameters["position"] as? Number)?.toDouble()
            // For example, 1.5 or -1 gives 0, while an Int 2 gives 2.
            return if (raw != null && (raw == 0.0 || raw == 1.0 || raw == 2.0)) raw.toInt() else 0
        }

    val switchPosition: Int get() = if (switchState) 2 else 1

    /** Aktives Anschlusspaar: (0, 2) beim betätigten Wechsler, sonst (0, 1). */
    fun activeTerminals(override: Boolean? = null): Pair<Int, Int> {
        // A non-null override replaces the stored state, so callers can evaluate a hypothetical
        // position.
        val isClosed = override ?: switchState
        // Only a changeover moves to pin 2; every other kind stays on (0, 1) even when closed.
        val move = kind == WBKind.changeover && isClosed
        return Pair(0, if (move) 2 else 1)
    }

    /** Leitende Anschlusspaare im aktuellen oder vorgegebenen Schaltzustand. */
    fun conductivePairs(override: Boolean? = null): List<Pair<Int, Int>> {
        val isClosed = override ?: switchState
        // The local copy reads the registry once and lets the compiler smart-cast, which a
        // property with a custom getter does not allow.
        val kind = kind
        return when {
            // The pins 1 to 7 are each paired with pin 0, which gives seven pairs.
            kind == WBKind.timer555 -> (1..7).map { Pair(it, 0) }
            kind?.isLogic == true -> {
                val supply = kind.logicSupplyPins
                // Each input pin pairs with the second supply pin, and the supply pair itself is
                // added after them.
                val paths = kind.logicInputPins.map { Pair(it, supply.second) } + listOf(supply)
                paths + kind.logicOutputPins.map { Pair(it, supply.second) }
            }
            kind?.isControlledSource == true -> {
                if (kind.isCurrentControlledSource) listOf(Pair(0, 1), Pair(2, 3)) else listOf(Pair(0, 1))
            }
            kind == WBKind.transformer -> listOf(Pair(0, 1), Pair(2, 3))
            kind?.isAmplifier == true -> listOf(Pair(0, 4), Pair(1, 4), Pair(2, 4), Pair(3, 4))
            kind?.isTransistor == true -> listOf(Pair(0, 2), Pair(1, 2))
            kind == WBKind.sensor -> listOf(Pair(0, 1), Pair(2, if (isClosed) 4 else 3))
            // At selector position 0, nothing conducts.
            kind == WBKind.selector -> when (selectorPosition) {
                1 -> listOf(Pair(0, 1))
                2 -> listOf(Pair(2, 3))
                else -> listOf()
            }
            kind == WBKind.timedRelay ->
                listOf(Pair(0, 1), Pair(2, 1), Pair(3, if (isClosed) 5 else 4))
            // The relay's second contact is the reverse of the first: 5–6 while open and 5–7 while
            // closed.
            kind == WBKind.relay -> listOf(
                Pair(0, 1),
                Pair(2, if (isClosed) 4 else 3),
                Pair(5, if (!isClosed) 6 else 7),
            )
            kind == WBKind.crossover ->
                if (isClosed) listOf(Pair(0, 3), Pair(1, 2)) else listOf(Pair(0, 2), Pair(1, 3))
            kind == WBKind.reference -> listOf()
            // These kinds conduct nothing while open; kinds in the else branch always return their
            // active pair.
            kind == WBKind.switchDevice || kind == WBKind.pushButton || kind == WBKind.stopButton ->
                if (isClosed) listOf(activeTerminals(isClosed)) else listOf()
            else -> listOf(activeTerminals(isClosed))
        }
    }

    /** Widerstand — bei der Lampe aus Nennspannung und Nennleistung abgeleitet. */
    val resistance: Double
        get() {
            // Kinds other than lamp return the stored value as it is, with no check for a positive
            // value.
            if (kind != WBKind.lamp) return number("resistance")
            val voltage = number("ratedVoltage")
            val power = number("ratedPower")
            // For example, 230 V and 100 W give 52900 / 100 = 529 Ω.
            val resistance = voltage * voltage / power
            val conductance = 1.0 / resistance
            // The voltage must be checked for a positive sign itself, because squaring hides it:
            // -230 V would also give 529 Ω.
            val isValid = voltage > 0 && power > 0 &&
                abs(resistance).isFinite() && resistance > 0 &&
                abs(conductance).isFinite() && conductance > 0
            wbCheck(
                isValid,
                "invalidParameter",
                "Nennspannung / Nennleistung",
            )
            return resistance
        }

    /** Endpunkt am Pin "p<index>" dieses Bauteils. */
    fun endpoint(index: Int): WBEndpoint = WBEndpoint.pin(id, "p$index")

    /** Tiefe Kopie mit eigener Position und eigenen Sammlungen. */
    fun deepCopy(): WBPart = copy(
        position = position.copy(),
        parameters = parameters.toMap(),
        pinIDs = pinIDs.toList(),
        extensions = extensions.toMap(),
    )
}
