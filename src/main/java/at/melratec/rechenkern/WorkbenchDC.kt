/*
 * Computes the DC operating point of a workbench document and turns it into meter readings, lamp
 * values and a current-flow field, or into a diagnosis. Control runs in a fixed order: reject
 * logic, timer and relay parts, build the netlist and MNA model, report structural shorts before
 * solving, reduce with the DC solver, report over-limit currents, then measure. Every exception
 * thrown along the way is caught and becomes an "unavailable" diagnosis.
 */
package at.melratec.rechenkern

/** DC-Arbeitspunkt eines Workbench-Dokuments. */
object WorkbenchDC {

    /** Leere Messwerte für alle Messgeräte; Amperemeter in A, sonst V. */
    fun pendingReadings(document: WorkbenchDocument,
                        status: WBMeasurementStatus = WBMeasurementStatus.noResult
    ): kotlin.collections.Map<String, WBMeasurement> =
        document.parts.filter { it.kind?.isMeter == true }.associate {
            // Ammeters get the unit "A"; every other meter kind gets "V".
            it.id to WBMeasurement.absent(status, if (it.kind == WBKind.ammeter) "A" else "V")
        }

    fun evaluate(document: WorkbenchDocument,
                 budget: NumericalBudget = NumericalBudget()
    ): WBDCResult {
        // The short-circuit and exception paths both reuse these readings, so each meter still
        // appears with an absent value whenever no solution is produced.
        val pending = pendingReadings(document, WBMeasurementStatus.unsupported)
        fun short(parts: Set<String>, reason: String) =
            WBDCResult(document, pending, WBDiagnosis(WBDiagnosis.Kind.shortCircuit, reason, parts))
        return try {
            budget.checkpoint()
            // Logik- und Timerbauteile brauchen den Zeitverlauf und sind im
            // DC-Arbeitspunkt nicht auswertbar.
            if (document.parts.any { it.kind?.isLogic == true || it.kind == WBKind.timer555 })
                // The error lists the ids of all logic and timer parts, and the catch below turns
                // it into an unavailable diagnosis.
                throw WBDigitalError(document.parts.filter {
                        it.kind?.isLogic == true || it.kind == WBKind.timer555 }
                    .map { it.id }.toSet(),
                    "Logik- und Timerereignisse benötigen den gemeinsamen Zeitverlauf.")
            // A failed check also ends in the catch, not in a short-circuit diagnosis.
            wbCheck(document.parts.none { it.kind == WBKind.relay }, "invalidState")
            val net = WorkbenchNetlist.build(document)
            val model = MNABuilder.build(net, WBAnalysisKind.dc)
            // Strukturdiagnose VOR dem solve: idealer Spannungspfad → Kurzschluss-Parts.
            if (model.structuralCurrentNullity != 0)
                // The solver rejects a nonzero nullity, so this check must come before reduce to
                // give a specific diagnosis naming the ideal parts.
                return short(model.idealPartIDs,
                    "Kurzschluss oder ideale Leitungsschleife. Trenne die Überbrückung oder füge einen Verbraucher ein.")
            val reduced = WorkbenchDCSolver.reduce(model, budget)
            // DC has no dynamic part, so empty arrays and time zero are passed.
            val sol = reduced.physical(DoubleArray(0), DoubleArray(0), 0.0)
            val endpointCurrents = model.terminalCurrents(sol.state, sol.derivative)
            // Zweipolstrom aus dem Eintrag des ersten Endpunkts.
            val branch = net.parts.filter { it.kind?.isMultiport != true }
                .associate { it.id to (endpointCurrents[it.endpoint(0)] ?: 0.0) }
            // Strom über der Grenze = Kurzschlussverdacht.
            val overLimit = MNAModel.overLimitParts(endpointCurrents)
            // Any over-limit part discards all readings and returns only the diagnosis.
            if (overLimit.isNotEmpty())
                return short(
                    overLimit,
                    "Kurzschlussverdacht: Der berechnete Strom liegt über 200 A. Prüfe Widerstände und Verbindungen.")
            val meters = net.parts.filter { it.kind?.isMeter == true }.map { it.id }.toSet()
            // Messkanäle der Messgeräte binden und auswerten
            val channels = MeasurementBinding.channels(net, meters)
            val readings = MeasurementBinding.measure(channels, sol, reduced)
            // Knotenspannungen; Knoten ohne Variable (Bezugsknoten) = 0
            val voltages = net.nodes.indices.associateWith { n ->
                model.nodeVariables[n]?.let { sol.state[it] } ?: 0.0 }
            // This lets the budget stop the run before the lamp and flow post-processing.
            budget.checkpoint()
            val result = WBDCResult(document, readings)
            result.lamps = WorkbenchLamp.readings(model, sol.state, branch)
            result.flow = WorkbenchFlow.field(document, model, voltages, endpointCurrents,
                WorkbenchFlow.cutSides(document), null)
            result
        } catch (e: Exception) {
            // When the exception has no message, its simple class name is used instead.
            WBDCResult(document, pending, WBDiagnosis(WBDiagnosis.Kind.unavailable,
                e.localizedMessage ?: e.javaClass.simpleName, emptySet()))
        }
    }
}
