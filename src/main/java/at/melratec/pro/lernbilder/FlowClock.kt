/*
 * Accumulates time scaled by speed, ignoring the first call, backward steps and jumps of 0.5 or
 * more.
 */
package at.melratec.pro.lernbilder

class FlowClock {
    private var offset = 0.0
    private var last = Double.NaN

    fun advance(time: Double, speed: Double): Double {
        if (!last.isNaN() && time > last && time - last < 0.5) {
            offset += (time - last) * speed
        }
        last = time
        return offset
    }
}
