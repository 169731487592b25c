/*
 * Colors for the learn view, with dark and light variants for the hero fill and strong lines.
 */
package at.melratec.pro

/** Farben der Lernansicht. */
object LearnPalette {
    val heroMuted = color(0xB9C6DC)
    val electron = color(0x59D0FF)
    val proton = color(0xFF6E5A)
    val neutron = color(0x9AA6B8)
    val glow = color(0xFFC93D)

    fun heroFill(dark: Boolean) = color(if (dark) 0x17284A else 0x11213C)
    fun lineStrong(dark: Boolean) = color(if (dark) 0x46536B else 0xCDD4E1)

    /**
     * Keeps the RGB bits and sets the top byte from the clamped opacity, so 0.5 gives 127, which
     * is 0x7F.
     */
    fun alpha(value: Int, opacity: Float): Int =
        (value and 0x00FFFFFF) or ((opacity.coerceIn(0f, 1f) * 255).toInt() shl 24)
}
