/*
 * Enumerates six waveform shapes, from constant dc to pulse.
 */
package at.melratec.rechenkern

enum class WBVoltageWaveform {
    dc,
    sine,
    square,
    triangle,
    sawtooth,
    pulse
}
