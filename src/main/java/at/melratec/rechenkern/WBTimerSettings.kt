/*
 * Reads a timer configuration and on/off thresholds for supply and input from one part.
 */
package at.melratec.rechenkern

class WBTimerSettings(p: WBPart) {
    val configuration = WBTimerConfiguration(p)
    val supplyOn = p.number("supplyOn")
    val supplyOff = p.number("supplyOff")
    val inputOn = p.number("inputOn")
    val inputOff = p.number("inputOff")

    /**
     * Callers must keep the previous state and pass it back on each call.
     */
    fun powered(voltage: Double, previous: Boolean): Boolean =
        WBVoltageHysteresis.active(voltage, supplyOn, supplyOff, previous)

    fun input(voltage: Double, previous: Boolean): Boolean =
        WBVoltageHysteresis.active(voltage, inputOn, inputOff, previous)
}
