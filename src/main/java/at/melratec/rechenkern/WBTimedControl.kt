/*
 * Models a timer relay whose output follows the timer function chosen by the configuration, driven
 * by update calls whose times must not decrease. Each update runs on a deep copy and writes the
 * fields back only after updateInPlace returns, so if it throws partway this object keeps its
 * previous state. updateInPlace first reacts to edges of the gated input, possibly arming
 * nextDeadline, then fires every deadline that has elapsed by the call time.
 */
package at.melratec.rechenkern

data class WBTimedControl(
    val configuration: WBTimerConfiguration,
    var time: Double = 0.0,
) {
    var powered: Boolean = false; private set
    var inputActive: Boolean = false; private set
    var outputActive: Boolean = false; private set
    var nextDeadline: Double? = null; private set
    var lastTransition: Double? = null; private set
    init {
        configuration.validate()
        checkNumerical(time.isFinite() && time >= 0.0)
    }

    /**
     * copy() carries only configuration and time, the constructor properties, so the state
     * declared in the body is copied by hand.
     */
    fun deepCopy(): WBTimedControl = copy().also { it.powered = powered; it.inputActive = inputActive; it.outputActive = outputActive; it.nextDeadline = nextDeadline; it.lastTransition = lastTransition }

    fun update(powered: Boolean, input: Boolean, time: Double) {
        val copy = deepCopy()
        copy.updateInPlace(powered, input, time)
        this.powered = copy.powered
        this.inputActive = copy.inputActive
        this.outputActive = copy.outputActive
        this.nextDeadline = copy.nextDeadline
        this.lastTransition = copy.lastTransition
        this.time = copy.time
    }

    private fun setOutput(value: Boolean, time: Double) {
        if (value != outputActive) { outputActive = value; lastTransition = time }
    }

    private fun updateInPlace(powered: Boolean, input: Boolean, time: Double) {
        checkNumerical(time.isFinite() && time >= this.time)
        this.time = time
        // Edges compare the gated input powered && input with its previous value, so losing power
        // while the input is held counts as falling.
        val rising = powered && input && !this.inputActive
        val falling = !(powered && input) && this.inputActive
        this.powered = powered
        this.inputActive = powered && input
        // Without power the output is forced off and any pending deadline dropped, whatever the
        // function.
        if (!powered) { nextDeadline = null; setOutput(false, time); return }
        when (configuration.function) {
            // Impulse toggles the output on each rising edge and never arms a deadline.
            WBTimerFunction.impulse -> if (rising) setOutput(!outputActive, time)
            // Each rising edge restarts the deadline from now, so retriggering extends the on
            // time.
            WBTimerFunction.staircase -> if (rising) { setOutput(true, time); nextDeadline = time + configuration.duration }
            WBTimerFunction.onDelay -> {
                // The output only turns on when the deadline elapses while the input is still
                // active.
                if (!this.inputActive) { nextDeadline = null; setOutput(false, time) } else if (rising) nextDeadline = time + configuration.duration
            }
            WBTimerFunction.offDelay -> {
                // The output stays on while the input is active and turns off duration after the
                // falling edge.
                if (this.inputActive) { nextDeadline = null; setOutput(true, time) } else if (falling) nextDeadline = time + configuration.duration
            }
            WBTimerFunction.interval -> {
                if (!this.inputActive) { nextDeadline = null; setOutput(false, time) }
                else if (rising) { setOutput(true, time); nextDeadline = time + configuration.onDuration }
            }
        }
        // Process all deadlines that have elapsed up to the current time.
        var steps = 0
        // Output changes inside this loop are stamped with the deadline, not the call time; at
        // most 256 deadlines are fired per update.
        while (nextDeadline != null && nextDeadline!! <= time) {
            steps++
            checkNumerical(steps <= 256, NumericalCode.budget)
            val deadline = nextDeadline!!
            nextDeadline = null
            when (configuration.function) {
                WBTimerFunction.impulse -> {}
                WBTimerFunction.staircase, WBTimerFunction.offDelay -> setOutput(false, deadline)
                WBTimerFunction.onDelay -> if (this.inputActive) setOutput(true, deadline)
                WBTimerFunction.interval -> if (this.inputActive) {
                    setOutput(!outputActive, deadline)
                    // Example: onDuration 1, offDuration 2, rising at 0, next update at 3.5:
                    // deadline 1 turns off and arms 3, deadline 3 turns on and arms 4, which is
                    // later than 3.5, so the output ends on with lastTransition 3.
                    val next = deadline + if (outputActive) configuration.onDuration else configuration.offDuration
                    // Rejects a next deadline that does not advance or is not finite, so the loop
                    // cannot spin on a zero duration.
                    checkNumerical(next > deadline && next.isFinite(), NumericalCode.budget)
                    nextDeadline = next
                }
            }
        }
        checkNumerical(nextDeadline?.isFinite() != false)
    }
}
