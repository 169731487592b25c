/*
 * Models a clock-edge storage element with asynchronous set and reset. Each observe call compares
 * the four inputs with the snapshot stored in previous. It records when D last changed, when S/R
 * were released and when the last clock capture happened. Later calls check those timestamps
 * against setup, hold and recovery limits, so calls are expected in increasing time order.
 */
package at.melratec.rechenkern

/** Speicherzustand eines taktflankengesteuerten Bausteins mit asynchronem Setzen und Ruecksetzen. */
data class WBMemoryState(
    public var captured: Boolean,
    public var previous: List<Boolean>? = null,
    public var dataChangedAt: Double? = null,
    public var asyncReleasedAt: Double? = null,
    public var capturedAt: Double? = null,
) {
    /**
     * Wertet die Eingaenge D, Takt, S und R zum Zeitpunkt [time] aus und prueft Setup-, Hold- und Erholzeit.
     * Liefert den neuen gespeicherten Wert oder null, wenn weder S/R aktiv ist noch eine steigende Taktflanke vorliegt.
     */
    public fun observe(inputs: List<Boolean>, time: Double, config: WBMemoryConfiguration, id: String): Boolean? {
        // Inputs are ordered D, clock, S, R.
        wbCheck(inputs.size == 4, "invalidState")
        val data = inputs[0];
        val clock = inputs[1];
        val set = inputs[2];
        val reset = inputs[3]
        if (set && reset) observeError(id, "S und R sind gleichzeitig HIGH. Der Speicherzustand ist nicht festgelegt.")
        val priorInputs = previous
        // The first observation counts as a D change, so a clock edge on the next call is already
        // checked against setup.
        if (priorInputs == null) dataChangedAt = time
        val dataChanged = priorInputs != null && priorInputs[0] != data
        val asynchronous = set || reset
        if (dataChanged) {
            val tc = capturedAt
            // The hold check is skipped while S or R is active, and when capturedAt is null
            // because nothing was clocked in since the last asynchronous action.
            if (!asynchronous && tc != null && WBMemoryTiming.tooSoon(time, tc, config.hold)) {
                observeError(id, "D wurde innerhalb der Hold-Zeit nach der Taktflanke geändert.")
            }
            dataChangedAt = time
        }
        // A release is the step from S or R high on the previous call to both low now.
        if (priorInputs != null && (priorInputs[2] || priorInputs[3])) {
            if (!asynchronous) asyncReleasedAt = time
        }
        previous = inputs.toList()
        if (asynchronous) {
            // Clearing capturedAt turns the hold check off until the next clock capture.
            capturedAt = null
            captured = set
            return captured
        }
        // A rising edge needs a previous snapshot with the clock low and the clock now high.
        if (priorInputs != null && !priorInputs[1] && clock) {
            val td = dataChangedAt
            // For example, with setup 2.0, D changing at 1.0 and the edge at 2.5, the gap is 1.5,
            // which is below about 2.0, so an error is raised.
            if (td != null && WBMemoryTiming.tooSoon(time, td, config.setup))
                observeError(id, "D war vor der steigenden Taktflanke nicht für die Setup-Zeit stabil.")
            val ta = asyncReleasedAt
            if (ta != null && WBMemoryTiming.tooSoon(time, ta, config.setup))
                observeError(id, "S/R wurden zu kurz vor der Taktflanke freigegeben (Erholzeit).")
            captured = data
            capturedAt = time
            return captured
        }
        // A null result means the stored value is unchanged.
        return null
    }
    private companion object {
        private fun observeError(id: String, message: String): Nothing =
            throw WBDigitalError(setOf(id), message)
    }
}
