/*
 * Loads a per-kind catalogue of defaults and pins from a bundled JSON resource, maps model names
 * to part kinds, creates parts prefilled from a kind, and checks a part's pins and parameters.
 * Both lookup tables are built lazily on first access. validate first resolves the kind, then
 * requires the kind's exact pin list, then applies kind-specific bounds, reporting failures
 * through wbCheck or a WBError.
 */
package at.melratec.rechenkern

import java.io.InputStreamReader

object WorkbenchModelRegistry {
    data class Record(val kind: String, val model: String, val title: String, val prefix: String, val defaults: Map<String, Any>, val pinIDs: List<String>, val localPins: List<WBPoint>)
    /**
     * Keys come from WBKind.valueOf, so a kind string that matches no enum constant aborts
     * loading, and if two records share a kind, associateBy keeps the later one. A missing
     * resource fails checkNotNull.
     */
    val records by lazy { InputStreamReader(checkNotNull(javaClass.getResourceAsStream("/workbench-registry.json")), Charsets.UTF_8).use { r -> WorkbenchJSON.gson.fromJson(r, Array<Record>::class.java).associateBy { x -> WBKind.valueOf(x.kind) } } }
    // Non-meter kinds are also reachable under their "@1" model name.
    private val modelKinds by lazy { buildMap<String, WBKind> { for (k in WBKind.entries) { putIfAbsent(k.model, k); if (!k.isMeter) putIfAbsent(k.model.replace("@2", "@1"), k) } } }
    /**
     * Returns null for unknown names; because the map uses putIfAbsent, a name shared by two kinds
     * resolves to the one earlier in WBKind.entries.
     */
    fun kind(id: String) = modelKinds[id]
    /**
     * Parameters and pin IDs come from the kind, so a new part starts with exactly the pin list
     * validate demands.
     */
    fun make(kind: WBKind, label: String = "", at: WBPoint = WBPoint()) = WBPart(model = kind.model, label = label, position = at, parameters = kind.defaults, pinIDs = kind.pinIDs)
    /**
     * The pin list must equal the kind's list element by element, order included; kinds falling to
     * the else branch get only the model and pin checks.
     */
    fun validate(p: WBPart) {
        val k = p.kind ?: throw WBError("unknownModel", p.model)
        wbCheck(p.pinIDs == k.pinIDs, "invalidEndpoint")
        when (k) {
            WBKind.resistor -> wbCheck(p.resistance > 0, "invalidParameter", "R")
            // Bare p.number calls and discarded configuration objects here and below are evaluated
            // only for whatever checks reading or constructing them performs; their values are not
            // kept.
            WBKind.capacitor -> { wbCheck(p.number("capacitance") > 0, "invalidParameter", "C"); p.number("initialVoltage") }
            WBKind.inductor -> { wbCheck(p.number("inductance") > 0, "invalidParameter", "L"); p.number("initialCurrent") }
            // Bounds are inclusive: a forwardVoltage of 0.1 passes, 0.09 fails.
            WBKind.diode, WBKind.led, WBKind.zener, WBKind.tvs -> { range(p, "forwardVoltage", .1, 4.0); range(p, "seriesResistance", .01, 1e6); range(p, "breakdownVoltage", 1.0, 10000.0) }
            WBKind.switchDevice -> flag(p, "closed")
            WBKind.pushButton, WBKind.stopButton -> flag(p, "pressed")
            // Pickup must strictly exceed release: release 0.01 with pickup 0.02 passes, equal
            // values fail, and pickup above 200 fails.
            WBKind.relay -> { range(p, "resistance", .01, 1e9); range(p, "inductance", 1e-9, 1e6); range(p, "contactResistance", 1e-6, 1e6); wbCheck(p.number("releaseCurrent") > 0 && p.number("pickupCurrent") > p.number("releaseCurrent") && p.number("pickupCurrent") <= 200, "invalidParameter", "Relais"); range(p, "operateDelay", 0.0, 3600.0); range(p, "releaseDelay", 0.0, 3600.0); flag(p, "initialContact"); p.number("initialCurrent") }
            // For both the supply and input prefixes, on must exceed off, e.g. supplyOn 5 with
            // supplyOff 3 passes.
            WBKind.timedRelay -> { WBTimerConfiguration(p); range(p, "supplyResistance", .01, 1e9); range(p, "inputResistance", .01, 1e9); range(p, "contactResistance", 1e-6, 1e6); for (x in listOf("supply", "input")) { val on = p.number("${x}On"); val off = p.number("${x}Off"); wbCheck(off > 0 && on > off && on <= 10000, "invalidParameter", "Schaltschwellen") } }
            // Position must equal 0, 1 or 2 exactly, so 1.5 fails.
            WBKind.selector -> { wbCheck(listOf(0.0, 1.0, 2.0).contains(p.number("position")), "invalidParameter", "Wahlschalter"); range(p, "contactResistance", 1e-6, 1e6) }
            WBKind.sensor -> { WBSensorSettings(p); range(p, "supplyResistance", .01, 1e9); range(p, "contactResistance", 1e-6, 1e6) }
            WBKind.vcvs, WBKind.vccs, WBKind.ccvs, WBKind.cccs, WBKind.current -> WBSourceConfiguration(p)
            WBKind.signalCurrent -> WBCurrentSignal(p)
            WBKind.signalVoltage -> WBVoltageSignal(p)
            WBKind.timer555 -> WBTimer555Configuration(p)
            WBKind.nmos, WBKind.pmos -> { range(p, "thresholdVoltage", .1, 20.0); range(p, "conductionFactor", 1e-6, 100.0); range(p, "channelModulation", 0.0, 1.0) }
            WBKind.npn, WBKind.pnp -> { range(p, "saturationCurrent", 1e-18, 1e-8); range(p, "betaForward", .1, 1000.0); range(p, "betaReverse", .1, 1000.0) }
            WBKind.opamp, WBKind.comparator -> { range(p, "openLoopGain", 100.0, 1e6); range(p, "inputResistance", 1e3, 1e12); range(p, "outputResistance", .1, 1e4); range(p, "outputHeadroom", 0.0, 5.0) }
            WBKind.logicAnd, WBKind.logicOr, WBKind.logicNot, WBKind.logicNand, WBKind.logicNor, WBKind.logicXor, WBKind.logicDFlipFlop, WBKind.logicCounter4, WBKind.logicShift4, WBKind.logicInput, WBKind.logicClock, WBKind.logicProbe -> WBLogicConfiguration(p)
            WBKind.lamp -> p.resistance
            WBKind.voltage -> p.number("voltage")
            WBKind.transformer -> WBMagneticConfiguration(p)
            WBKind.acVoltage -> { wbCheck(p.number("amplitude") >= 0, "invalidParameter", "Sinusquelle"); range(p, "frequency", 1e-6, 1e6); range(p, "phase", -360.0, 360.0); p.number("offset") }
            WBKind.changeover, WBKind.crossover -> wbCheck(listOf(1.0, 2.0).contains(p.number("position")), "invalidParameter", "Stellung")
            else -> {}
        }
    }
    /**
     * The parameter key itself is reported as the error detail.
     */
    private fun range(p: WBPart, k: String, lo: Double, hi: Double) = p.number(k).let { wbCheck(it in lo..hi, "invalidParameter", k) }
    /**
     * A missing key or a numeric value such as 1 fails; only an actual Boolean passes.
     */
    private fun flag(p: WBPart, k: String) = wbCheck(p.parameters[k] is Boolean, "invalidParameter", k)
}
