/*
 * Reads a part's initial output state and its setup and hold times, rejecting a non-Boolean
 * initial state or times outside 1e-8 to 1e-3.
 */
package at.melratec.rechenkern

class WBMemoryConfiguration(p: WBPart) {
    val initialHigh: Boolean = p.parameters["initialHigh"] as? Boolean
        ?: throw WBError("invalidParameter", "Anfangs-Q")
    val setup: Double = p.number("setupTime")
    val hold: Double = p.number("holdTime")
    init {
        wbCheck(setup in 1e-8..1e-3 && hold in 1e-8..1e-3, "invalidParameter",
            "Setup-/Hold-Zeit (10 ns bis 1 ms)")
    }
}
