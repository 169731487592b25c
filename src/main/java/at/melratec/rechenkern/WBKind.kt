package at.melratec.rechenkern

/**
 * Order matters: isLogic counts every kind up to logicProbe, so digital kinds must stay first, and
 * any kind inserted before logicProbe becomes logic.
 */
enum class WBKind {
    logicCounter4,
    logicShift4,
    logicDFlipFlop,
    logicAnd,
    logicOr,
    logicNot,
    logicNand,
    logicNor,
    logicXor,
    logicInput,
    logicClock,
    logicProbe,
    timer555,
    signalCurrent,
    signalVoltage,
    current,
    vcvs,
    vccs,
    ccvs,
    cccs,
    transformer,
    opamp,
    comparator,
    npn,
    pnp,
    nmos,
    pmos,
    diode,
    led,
    zener,
    tvs,
    resistor,
    voltage,
    acVoltage,
    inductor,
    capacitor,
    switchDevice,
    voltmeter,
    ammeter,
    scope,
    reference,
    lamp,
    changeover,
    crossover,
    relay,
    timedRelay,
    sensor,
    selector,
    pushButton,
    stopButton,
    ;

    /** All four controlled-source kinds. */
    val isControlledSource: Boolean
        get() = this in listOf(vcvs, vccs, ccvs, cccs)

    /** Current source or controlled source. */
    val isLinearSource: Boolean
        get() = this == current || isControlledSource

    /** Linear sources plus the signal sources. */
    val isSourceFamily: Boolean
        get() = isLinearSource || this == signalVoltage || this == signalCurrent

    /** Current-controlled sources. */
    val isCurrentControlledSource: Boolean
        get() = this == ccvs || this == cccs

    /** Controlled sources with a voltage output (`VCVS` / `CCVS`). */
    val isControlledVoltageOutput: Boolean
        get() = this == vcvs || this == ccvs

    /** Register (4-bit counter / shift register) with its own pin semantics. */
    val isLogicRegister: Boolean
        get() = this == logicCounter4 || this == logicShift4

    /** Clocked memory element (D flip-flop + register). */
    val isLogicMemory: Boolean
        get() = this == logicDFlipFlop || isLogicRegister

    /** All digital components (declared first). */
    val isLogic: Boolean
        get() = ordinal <= logicProbe.ordinal

    /** A combinational gate (AND/OR/NOT/NAND/NOR/XOR). */
    val isLogicGate: Boolean
        get() = isLogic && !isLogicMemory && this !in listOf(logicInput, logicClock, logicProbe)

    /** Digital input pins. */
    val logicInputPins: List<Int>
        get() = when {
            // Registers are tested before isLogicMemory, which also covers them. Registers use
            // outputs 0–3, inputs 4–7 and supply 8/9. Flip-flops use outputs 0/1, inputs 2–5 and
            // supply 6/7.
            isLogicRegister -> listOf(4, 5, 6, 7)
            isLogicMemory -> listOf(2, 3, 4, 5)
            this == logicProbe -> listOf(0)            // input, no output
            this == logicNot -> listOf(1)
            // Gates use output 0, inputs 1 and 2, and supply 3/4. NOT has one input and supply
            // 2/3.
            isLogicGate -> listOf(1, 2)                // pin 0 = output
            else -> emptyList()
        }

    /** Digital output pins. */
    val logicOutputPins: List<Int>
        get() = when {
            isLogicRegister -> listOf(0, 1, 2, 3)
            isLogicMemory -> listOf(0, 1)
            // Every other kind, non-logic ones included, reports output pin 0.
            this == logicProbe -> emptyList()
            else -> listOf(0)
        }

    /** Supply pins as a pair. */
    val logicSupplyPins: Pair<Int, Int>
        get() = when {
            isLogicRegister -> 8 to 9
            isLogicMemory -> 6 to 7
            // Every non-logic kind also lands here.
            !isLogicGate -> 1 to 2   // logic input / clock / probe
            this == logicNot -> 2 to 3
            else -> 3 to 4
        }

    /** Op-amp or comparator. */
    val isAmplifier: Boolean
        get() = this == opamp || this == comparator

    /** Bipolar or MOS transistor. */
    val isTransistor: Boolean
        get() = this in listOf(npn, pnp, nmos, pmos)

    /** Bipolar transistor. */
    val isBipolar: Boolean
        get() = this == npn || this == pnp

    /** Nonlinear junction device. */
    val isJunction: Boolean
        get() = this in listOf(diode, led, zener, tvs)

    /** Time-dependent device (digital, 555 timer, storage element, signal or AC source, relay, sensor). */
    val isDynamic: Boolean
        get() =
            this == timer555 || isLogic ||
                this in listOf(capacitor, inductor, transformer, signalCurrent, signalVoltage, acVoltage,
                    relay, timedRelay, sensor)

    /** Mechanical switch. */
    val isSwitch: Boolean
        get() = this in listOf(switchDevice, changeover, crossover, selector, pushButton, stopButton)

    /** Fixed multi-pin devices. */
    val isMultiport: Boolean
        get() =
            this == timer555 || isControlledSource || isLogic || isAmplifier || isTransistor ||
                this in listOf(transformer, crossover, relay, timedRelay, sensor, selector)

    /** Measurement devices (voltmeter, ammeter, scope). */
    val isMeter: Boolean
        get() = this in listOf(voltmeter, ammeter, scope)

    /**
     * getValue throws NoSuchElementException when the registry has no record for this kind. pinIDs
     * and defaults return new collections, so callers may modify them.
     */
    val model: String
        get() = WorkbenchModelRegistry.records.getValue(this).model

    val title: String
        get() = WorkbenchModelRegistry.records.getValue(this).title

    val prefix: String
        get() = WorkbenchModelRegistry.records.getValue(this).prefix

    val pinIDs: List<String>
        get() = WorkbenchModelRegistry.records.getValue(this).pinIDs.toList()

    val defaults: Map<String, Any>
        get() = WorkbenchModelRegistry.records.getValue(this).defaults.toMap()
}
