/*
 * Holds a timer function with its durations; init runs validate, so every construction, including
 * one from a part, is checked.
 */
package at.melratec.rechenkern

data class WBTimerConfiguration(
    val function: WBTimerFunction,
    val duration: Double = 2.0,
    val onDuration: Double = 1.0,
    val offDuration: Double = 1.0
) {
    init {
        validate()
    }

    /**
     * A missing or unknown function name throws invalidParameter.
     */
    constructor(p: WBPart) : this(
        WBTimerFunction.entries.firstOrNull { it.name == p.parameters["function"] }
            ?: throw WBError("invalidParameter", "Zeitfunktion"),
        p.number("duration"),
        p.number("onDuration"),
        p.number("offDuration")
    )

    fun validate() {
        // duration may be zero, but onDuration and offDuration need at least 1e-6; all three are
        // capped at 3600.
        wbCheck(
            duration.isFinite() && duration in 0.0..3_600.0 &&
                onDuration.isFinite() && onDuration in 1e-6..3_600.0 &&
                offDuration.isFinite() && offDuration in 1e-6..3_600.0,
            "invalidParameter",
            "Zeitfunktion"
        )
    }
}
