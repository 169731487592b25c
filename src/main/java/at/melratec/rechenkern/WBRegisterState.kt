/*
 * Tracks the state of one clocked four-bit register or counter across successive input samples,
 * and raises a digital error on setup, hold or reset-recovery timing faults. Each observe call
 * records when each of the four inputs last changed, clears everything while reset is high, and
 * only on a rising clock edge checks timing and updates the captured value. deepCopy gives a
 * snapshot whose list, map and set are new collections.
 */
package at.melratec.rechenkern

data class WBRegisterState(
    var captured: Int,
    var previous: List<Boolean>? = null,
    var changedAt: MutableMap<Int, Double> = mutableMapOf(),
    var releasedAt: Double? = null,
    var capturedAt: Double? = null,
    var heldIndices: Set<Int> = emptySet()
) {
    fun deepCopy(): WBRegisterState = copy(previous = previous?.toList(), changedAt = changedAt.toMutableMap(), heldIndices = heldIndices.toSet())

    fun observe(inputs: List<Boolean>, time: Double, config: WBRegisterConfiguration, id: String): Int? {
        wbCheck(inputs.size == 4, "invalidState")
        // Input 3 is the asynchronous reset (R).
        val reset = inputs[3]
        val previous = this.previous
        // A value left over from a larger modulus is rejected only while reset is low, because an
        // active reset clears it anyway.
        if (captured >= config.modulus && !reset) observeError(id, "Der gespeicherte Wert liegt außerhalb des neuen Modulus. Starte die Zeit neu oder stelle den Modulus wieder her.")
        // On the first sample every input counts as changed now, so the first clock edge is
        // checked for setup time against that sample.
        if (previous == null) inputs.indices.forEach { changedAt[it] = time }
        inputs.indices.filter { previous != null && previous[it] != inputs[it] }.forEach { index ->
            if (!reset && index in heldIndices && capturedAt != null && WBMemoryTiming.tooSoon(time, capturedAt!!, config.hold))
                observeError(id, "Ein übernommener Steuer- oder Dateneingang wurde innerhalb der Hold-Zeit geändert.")
            changedAt[index] = time
        }
        // A falling reset edge stores the time that is later checked against the setup time as
        // recovery time.
        if (previous?.get(3) == true && !reset) releasedAt = time
        this.previous = inputs.toList()
        if (reset) {
            captured = 0
            capturedAt = null
            heldIndices = emptySet()
            return 0
        }
        // Only a rising clock edge captures a value.
        if (previous == null || previous[config.clockIndex] || !inputs[config.clockIndex]) return null
        val enabled = inputs[config.enableIndex]
        // With EN low only EN itself has to be stable; the data input is not captured.
        val relevant = if (enabled) listOf(config.enableIndex, config.dataIndex) else listOf(config.enableIndex)
        relevant.forEach { index -> changedAt[index]?.let { if (WBMemoryTiming.tooSoon(time, it, config.setup)) observeError(id, "EN bzw. der übernommene Daten-/Richtungseingang war vor CLK nicht für die Setup-Zeit stabil.") } }
        releasedAt?.let { if (WBMemoryTiming.tooSoon(time, it, config.setup)) observeError(id, "R wurde zu kurz vor CLK freigegeben (Erholzeit).") }
        capturedAt = time
        heldIndices = relevant.toSet()
        // A disabled edge still sets the capture time and holds EN, but the value stays unchanged.
        if (!enabled) return null
        // Counter: data high counts down, so with modulus 10 a value of 0 becomes 9; data low
        // counts up, so 9 becomes 0. Otherwise the data bit is shifted in and masked to four bits,
        // so 1011 with data 1 becomes 0111.
        captured = if (config.kind == WBKind.logicCounter4) {
            if (inputs[config.dataIndex]) (captured + config.modulus - 1) % config.modulus else (captured + 1) % config.modulus
        } else ((captured shl 1) or (if (inputs[config.dataIndex]) 1 else 0)) and 15
        return captured
    }

    private fun observeError(id: String, message: String): Nothing = throw WBDigitalError(setOf(id), message)
}
