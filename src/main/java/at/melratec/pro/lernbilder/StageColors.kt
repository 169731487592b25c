/*
 * Named packed-int colours shared by the lesson stages, each built through color(). alpha()
 * rescales the alpha byte of any such colour for translucent fills and strokes.
 */
package at.melratec.pro.lernbilder

import at.melratec.pro.color

object StageColors {
    val night = color(0x000e1a33)
    val nightRaised = color(0x0013254a)
    val nightInk = color(0x00eaf0fa)
    val nightMuted = color(0x00a9b9d3)
    val copper = color(0x00d9824a)
    val electron = color(0x0059d0ff)
    val proton = color(0x00ff6e5a)
    val neutron = color(0x009aa6b8)
    val amber = color(0x00ffc93d)
    val lime = color(0x00c9ed9d)
    val limeInk = color(0x00173424)
    val label = color(0x00cfe0ff)
    val blue = color(0x002359e8)
    val heroMuted = color(0x00b9c6dc)
    val tasks = color(0x008b5cf6)
    val library = color(0x0038bdf8)
    val favorites = color(0x00f59e0b)
    val measuring = color(0x00ec4899)
    val semiconductor = color(0x0010b981)
    val digital = color(0x00fb923c)
    val running = color(0x0022c55e)
    val background = color(0x0010141d)
    val surface = color(0x001b2230)
    val ink = color(0x00edf2fa)
    val muted = color(0x00abb8cd)
    val line = color(0x00344156)
    val lineStrong = color(0x0046536b)
    val accent = color(0x0095b4ff)
    val action = color(0x004c7dff)
    val wash = color(0x00243452)
    val hero = color(0x0017284a)
    val green = color(0x00a6dcb9)
    val greenWash = color(0x001f392f)
    val danger = color(0x00ffc1b7)
    val dangerWash = color(0x00442825)
    val warm = color(0x003a3021)
    val orange = color(0x00f0c389)
    val canvas = color(0x000e131c)
    val gridDot = color(0x00253044)
    val wire = color(0x008e9bb3)
    val part = color(0x00dce5f3)
    val flow = color(0x00ffd24a)
    val positive = color(0x004cd487)
    val negative = color(0x00ff6b6b)

    /**
     * Multiplies the top byte by opacity, clamps the result to 0..255, rounds to the nearest value
     * and keeps the low 24 colour bits. A top byte of 255 at opacity 0.35 gives 89.25, stored as
     * 89. Opacities above 1 cap at 255, and negative ones give 0.
     */
    fun alpha(color: Int, opacity: Double): Int {
        // ushr reads the top byte without sign extension, so a set high bit still yields a value
        // in 0..255.
        val a = ((color ushr 24).toDouble() * opacity)
            .let { if (it <= 0.0) 0 else if (it >= 255.0) 255 else (it + 0.5).toInt() }
        return (a shl 24) or (color and 0x00FFFFFF)
    }
}
