/*
 * Lists the five timer functions a WBTimerConfiguration can select.
 */
package at.melratec.rechenkern

enum class WBTimerFunction {
    impulse,
    staircase,
    onDelay,
    offDelay,
    interval
}
