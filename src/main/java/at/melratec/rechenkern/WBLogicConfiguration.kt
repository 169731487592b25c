/*
 * Reads a logic part's settings, checks that they fall within fixed ranges, and models the gate
 * both as logic and as resistors. Construction throws a WBError for a non-logic kind, a missing
 * boolean "high" parameter, or any out-of-range value. D flip-flops also get a memory
 * configuration, and register kinds get a register configuration. Callers use powered and classify
 * to turn voltages into levels, result to combine inputs, and branches to turn an output word into
 * resistive branches.
 */
package at.melratec.rechenkern

class WBLogicConfiguration(p: WBPart) {
    val kind: WBKind
    val inputResistance: Double
    val outputResistance: Double
    val low: Double
    val high: Double
    val delay: Double
    val frequency: Double
    val duty: Double
    val manualHigh: Boolean
    val memory: WBMemoryConfiguration?
    val register: WBRegisterConfiguration?

    init {
        kind = p.kind?.takeIf { it.isLogic } ?: throw WBError("invalidState")
        inputResistance = p.number("inputResistance")
        outputResistance = p.number("outputResistance")
        low = p.number("lowThreshold")
        high = p.number("highThreshold")
        delay = p.number("delay")
        frequency = p.number("frequency")
        duty = p.number("duty")
        manualHigh = p.parameters["high"] as? Boolean
            ?: throw WBError("invalidParameter", "Logikmodell / Schmitt-Schwellen")
        // Low must stay strictly below high, so the hysteresis band used by classify is never
        // empty.
        wbCheck(
            1e6 <= inputResistance && inputResistance <= 1e12 &&
            1 <= outputResistance && outputResistance <= 10e3 &&
            0.05 <= low && low <= 0.95 &&
            0.05 <= high && high <= 0.95 &&
            low < high && 1e-6 <= delay && delay <= 1 &&
            0.1 <= frequency && frequency <= 1e3 &&
            0.01 <= duty && duty <= 0.99,
            "invalidParameter", "Logikmodell / Schmitt-Schwellen",
        )
        memory = if (kind == WBKind.logicDFlipFlop) WBMemoryConfiguration(p) else null
        register = if (kind.isLogicRegister) WBRegisterConfiguration(p) else null
    }

    fun equivalent(other: WBLogicConfiguration): Boolean {
        val root = kind == other.kind && inputResistance == other.inputResistance &&
            outputResistance == other.outputResistance && low == other.low &&
            high == other.high && delay == other.delay && frequency == other.frequency &&
            duty == other.duty && manualHigh == other.manualHigh
        if (!root) return false
        // If both sides lack memory or register, the null-safe comparisons read as equal; if only
        // one side has it, they differ.
        return memory?.initialHigh == other.memory?.initialHigh &&
            memory?.setup == other.memory?.setup &&
            memory?.hold == other.memory?.hold &&
            register?.kind == other.register?.kind &&
            register?.modulus == other.register?.modulus &&
            register?.initial == other.register?.initial &&
            register?.setup == other.register?.setup &&
            register?.hold == other.register?.hold
    }

    /**
     * The register's initial value wins; otherwise a flip-flop starting high gives 1, and anything
     * else gives 0.
     */
    val initialWord: Int
        get() = register?.initial ?: if (memory?.initialHigh == true) 1 else 0

    fun powered(supply: Double, previous: Boolean): Boolean {
        // Once powered, the part stays on down to 0.8; when unpowered it needs 1.0, before the
        // tolerance is subtracted.
        val threshold = if (previous) 0.8 else 1.0
        return supply >= threshold - WBVoltageHysteresis.roundingTolerance(supply, threshold, 0.2)
    }

    fun classify(voltage: Double, supply: Double, previous: Boolean?): Boolean? {
        // Thresholds scale with supply, e.g. high 0.7 and low 0.3 at 5.0 give 3.5 and 1.5.
        val h = high * supply
        val l = low * supply
        if (!WBVoltageHysteresis.active(voltage, h, l, true)) return false
        if (WBVoltageHysteresis.active(voltage, h, l, false)) return true
        // Between the two tests the previous level is kept, so a null previous gives null.
        return previous
    }

    /**
     * With no inputs, AND and NOR give true while OR and NAND give false; NOT and XOR index
     * directly and need one and two inputs.
     */
    fun result(inputs: List<Boolean>): Boolean = when (kind) {
        WBKind.logicAnd -> inputs.isEmpty() || inputs.all { it }
        WBKind.logicOr -> inputs.any { it }
        WBKind.logicNot -> !inputs[0]
        WBKind.logicNand -> inputs.any { !it }
        WBKind.logicNor -> inputs.isEmpty() || inputs.none { it }
        WBKind.logicXor -> inputs[0] != inputs[1]
        else -> false
    }

    fun outputHigh(pin: Int, word: Int): Boolean =
        if (kind == WBKind.logicDFlipFlop && pin == 1) word and 1 == 0 else word and (1 shl pin) != 0

    /**
     * Inputs load toward the second supply pin, and each output is tied to the first supply pin
     * when high or the second when low.
     */
    fun branches(outputWord: Int): List<WBResistiveBranch> {
        val supply = kind.logicSupplyPins
        return listOf(
            WBResistiveBranch(supply.first, supply.second, supplyResistance),
        ) + kind.logicInputPins.map { WBResistiveBranch(it, supply.second, inputResistance) } +
            kind.logicOutputPins.map {
                WBResistiveBranch(
                    it,
                    if (outputHigh(it, outputWord)) supply.first else supply.second,
                    outputResistance,
                )
            }
    }

    companion object {
        const val supplyResistance = 1e9
    }
}
