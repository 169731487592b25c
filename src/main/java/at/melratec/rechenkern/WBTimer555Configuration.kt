/*
 * Reads and range-checks the parameters of a 555 timer part and turns a state word into the
 * resistive branches that model it. The powered and output bits decide whether pin 2 is tied to
 * pin 7 or node 0 through outputResistance and whether pin 6 discharges through
 * dischargeResistance; where a path is off, offResistance stands in.
 */
package at.melratec.rechenkern

class WBTimer555Configuration(p: WBPart) {
    val inputResistance: Double
    val outputResistance: Double
    val dischargeResistance: Double
    val initialHigh: Boolean

    init {
        inputResistance = p.number("inputResistance")
        outputResistance = p.number("outputResistance")
        dischargeResistance = p.number("dischargeResistance")
        // The kind check runs after the numbers are read, so a failing p.number lookup reports
        // first.
        wbCheck(p.kind == WBKind.timer555, "invalidState")
        val initialOutput = p.number("initialOutput")
        wbCheck(
            inputResistance in 1e6..1e12 && outputResistance in 1.0..1e4 &&
                dischargeResistance in 1.0..1e4 && initialOutput in listOf(0.0, 1.0),
            "invalidParameter", "555-Timer",
        )
        // Only 0 or 1 pass the check above, so any other value never reaches this line.
        initialHigh = initialOutput == 1.0
    }

    fun branches(word: Int): List<WBResistiveBranch> {
        // Bit 1 is powered and bit 0 is output high, as WBTimer555Control.word packs them. E.g.
        // word 3 joins pin 2 to pin 7 through outputResistance.
        val powered = (word and 2) != 0
        val outputHigh = (word and 1) != 0
        // A fixed 5 kΩ and 10 kΩ divider from pin 7 through pin 4 to node 0.
        val fixed = listOf(WBResistiveBranch(7, 4, 5_000.0), WBResistiveBranch(4, 0, 10_000.0))
        val inputs = inputPins.map { WBResistiveBranch(it, 0, inputResistance) }
        // Example: word 2, powered and low, ties pin 2 to node 0 through outputResistance and pin
        // 6 to node 0 through dischargeResistance.
        return fixed + inputs + listOf(
            WBResistiveBranch(2, if (powered && outputHigh) 7 else 0, if (powered) outputResistance else offResistance),
            WBResistiveBranch(6, 0, if (powered && !outputHigh) dischargeResistance else offResistance),
        )
    }

    companion object {
        const val offResistance: Double = 1.0e12
        val inputPins = listOf(1, 3, 5)
    }
}
