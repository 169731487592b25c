/*
 * Represents parsed math as an immutable tree of nodes and turns it into German speech for screen
 * readers. accessibilityText walks the tree recursively: each node wraps the spoken text of its
 * children in fixed German phrases, and leaf atoms are looked up in the companion maps by their
 * style. equalitySteps works beside it and only restructures the tree. It cuts a top-level row
 * into separate steps at its relation signs, and it flattens Lines into one list of steps. Neither
 * property needs a call order, and all shared state is the read-only word maps.
 */
package at.melratec.pro

sealed class MathExpr {
    data class Atom(val value: String, val style: Style) : MathExpr()
    data class Row(val values: List<MathExpr>) : MathExpr()
    data class Fraction(val numerator: MathExpr, val denominator: MathExpr) : MathExpr()
    /**
     * Either script may be null; a present lower script is always spoken before a present upper
     * one.
     */
    data class Script(val base: MathExpr, val lower: MathExpr?, val upper: MathExpr?) : MathExpr()
    data class Root(val value: MathExpr) : MathExpr()
    /**
     * Only left decides the spoken wording, so a fence is read as absolute value exactly when its
     * left delimiter is "|".
     */
    data class Fenced(val value: MathExpr, val left: String, val right: String) : MathExpr()
    data class Function(val name: String, val value: MathExpr) : MathExpr()
    data class Application(val base: MathExpr, val value: MathExpr) : MathExpr()
    data class Differential(val value: MathExpr) : MathExpr()
    data class Accent(val kind: AccentKind, val value: MathExpr) : MathExpr()
    data class Lines(val values: List<MathExpr>) : MathExpr()

    enum class Style { VARIABLE, NUMBER, UNIT, LABEL, OPERATION }
    enum class AccentKind { VECTOR, HAT }

    /**
     * Rebuilt on every access by recursing into child nodes, e.g. Fraction(Atom("1"), Atom("R"))
     * yields "Bruch, Zähler: 1; Nenner: R; Ende Bruch".
     */
    val accessibilityText: String
        get() = when (this) {
            is Atom -> when {
                // Style is checked before the Greek letters, so an operation or unit atom is never
                // read as a Greek name; values missing from the maps are spoken unchanged.
                style == Style.OPERATION -> spokenOperators[value] ?: value
                style == Style.UNIT -> spokenUnits[value] ?: value
                value == "π" -> "Pi"
                value == "τ" -> "Tau"
                value == "φ" -> "Phi"
                value == "ω" -> "Omega"
                value == "η" -> "Eta"
                value == "α" -> "Alpha"
                value == "β" -> "Beta"
                // Applies to any non-operation, non-unit atom with that prefix, e.g. "ΔU" becomes
                // "Delta U".
                value.startsWith("Δ") -> "Delta ${value.drop(1)}"
                else -> value
            }
            is Row -> values.joinToString(" ") { it.accessibilityText }
            is Fraction -> "Bruch, Zähler: ${numerator.accessibilityText}; Nenner: ${denominator.accessibilityText}; Ende Bruch"
            is Script -> buildString {
                append(base.accessibilityText)
                // For Script(U, 0, 2) this gives "U Index 0 hoch 2, Ende Exponent".
                lower?.let { append(" Index ${it.accessibilityText}") }
                upper?.let { append(" hoch ${it.accessibilityText}, Ende Exponent") }
            }
            is Root -> "Quadratwurzel aus ${value.accessibilityText}, Ende Wurzel"
            is Fenced -> if (left == "|") {
                "Betrag von ${value.accessibilityText}, Ende Betrag"
            } else {
                "Klammer auf, ${value.accessibilityText}, Klammer zu"
            }
            is Function -> "${spokenFunctions[name] ?: name} von ${value.accessibilityText}"
            is Application -> "${base.accessibilityText} von ${value.accessibilityText}"
            is Differential -> "Differential von ${value.accessibilityText}"
            is Accent -> "${if (kind == AccentKind.VECTOR) "Vektor" else "Scheitelwert"} ${value.accessibilityText}"
            is Lines -> values.joinToString("; nächster Rechenschritt: ") { it.accessibilityText }
        }

    // Splits a row at each relation operator after the first one, so every step
    // after the first starts with its relation sign.
    val equalitySteps: List<MathExpr>
        get() {
            // Each line is split on its own and the pieces are concatenated, so nested Lines also
            // end up as one flat list.
            if (this is Lines) return values.flatMap { it.equalitySteps }

            // Any other node, such as a fraction, counts as one indivisible step.
            val root = this as? Row ?: return listOf(this)
            // Only direct children of the row are checked, so a relation sign inside a nested row,
            // fraction or fence never causes a split.
            val relationIndexes = root.values.indices.filter { index ->
                val value = root.values[index]
                value is Atom && value.style == Style.OPERATION && value.value in setOf("=", "≈", "≃", "≠")
            }
            // A row with no relation or just one relation stays whole.
            if (relationIndexes.size <= 1) return listOf(this)

            // The first step runs from the start up to just before the second relation. For [a, =,
            // b, =, c], with relations at 1 and 3, the steps are [a, =, b] and [=, c].
            val result = mutableListOf<MathExpr>(Row(root.values.subList(0, relationIndexes[1])))
            for (segment in 1 until relationIndexes.size) {
                // Each later step ends just before the next relation, and the last step runs to
                // the end of the row.
                val end = if (segment + 1 < relationIndexes.size) relationIndexes[segment + 1] else root.values.size
                result += Row(root.values.subList(relationIndexes[segment], end))
            }
            return result
        }

    companion object {
        /**
         * Keys must match exactly, so an ASCII hyphen has no entry and is spoken as itself rather
         * than "minus".
         */
        private val spokenOperators = mapOf(
            "=" to "gleich",
            "≈" to "ungefähr gleich",
            "≃" to "ungefähr gleich",
            "≠" to "ungleich",
            "+" to "plus",
            "−" to "minus",
            "·" to "mal",
            "×" to "mal",
            "<" to "kleiner als",
            ">" to "größer als",
            "≤" to "kleiner oder gleich",
            "≥" to "größer oder gleich",
            "→" to "ergibt",
            "±" to "plus minus",
            "∥" to "parallel zu",
            "…" to "bis"
        )

        /**
         * Only Function nodes use this map. Names that are not listed, and the bases of
         * Application nodes, are spoken as written.
         */
        private val spokenFunctions = mapOf(
            "sin" to "Sinus",
            "cos" to "Kosinus",
            "tan" to "Tangens",
            "arcsin" to "Arkussinus",
            "arccos" to "Arkuskosinus",
            "arctan" to "Arkustangens",
            "ln" to "natürlicher Logarithmus",
            "lg" to "Zehnerlogarithmus",
            "log" to "Logarithmus",
            "exp" to "Exponentialfunktion"
        )

        /**
         * Unlike the other maps this one is internal, so it can be used elsewhere in the module.
         * The micro sign and the Greek mu each get their own key, so both spellings are read the
         * same way.
         */
        internal val spokenUnits = mapOf(
            "V" to "Volt",
            "mV" to "Millivolt",
            "kV" to "Kilovolt",
            "A" to "Ampere",
            "mA" to "Milliampere",
            "\u00b5A" to "Mikroampere",
            "\u03bcA" to "Mikroampere",
            "Ω" to "Ohm",
            "kΩ" to "Kiloohm",
            "MΩ" to "Megaohm",
            "W" to "Watt",
            "kW" to "Kilowatt",
            "MW" to "Megawatt",
            "Wh" to "Wattstunden",
            "kWh" to "Kilowattstunden",
            "VA" to "Voltampere",
            "kVA" to "Kilovoltampere",
            "var" to "Var",
            "kvar" to "Kilovar",
            "J" to "Joule",
            "mJ" to "Millijoule",
            "\u00b5J" to "Mikrojoule",
            "\u03bcJ" to "Mikrojoule",
            "kJ" to "Kilojoule",
            "C" to "Coulomb",
            "\u00b5C" to "Mikrocoulomb",
            "\u03bcC" to "Mikrocoulomb",
            "F" to "Farad",
            "mF" to "Millifarad",
            "\u00b5F" to "Mikrofarad",
            "\u03bcF" to "Mikrofarad",
            "nF" to "Nanofarad",
            "pF" to "Pikofarad",
            "H" to "Henry",
            "mH" to "Millihenry",
            "\u00b5H" to "Mikrohenry",
            "\u03bcH" to "Mikrohenry",
            "Hz" to "Hertz",
            "kHz" to "Kilohertz",
            "MHz" to "Megahertz",
            "s" to "Sekunden",
            "ms" to "Millisekunden",
            "\u00b5s" to "Mikrosekunden",
            "\u03bcs" to "Mikrosekunden",
            "h" to "Stunden",
            "min" to "Minuten",
            "m" to "Meter",
            "mm" to "Millimeter",
            "cm" to "Zentimeter",
            "km" to "Kilometer",
            "N" to "Newton",
            "mN" to "Millinewton",
            "S" to "Siemens",
            "mS" to "Millisiemens",
            "T" to "Tesla",
            "Wb" to "Weber",
            "kg" to "Kilogramm",
            "g" to "Gramm",
            "K" to "Kelvin",
            "°C" to "Grad Celsius",
            "°" to "Grad",
            "%" to "Prozent",
            "dB" to "Dezibel",
            "rad" to "Radiant",
            "div" to "Teilung"
        )
    }
}
