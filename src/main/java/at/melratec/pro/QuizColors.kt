/*
 * Picks one of two hex values per accent or wash color by the dark flag and passes it to color.
 */
package at.melratec.pro

internal class QuizColors(dark: Boolean) {
    val green = color(if (dark) 0xA6DCB9 else 0x276344)
    val greenWash = color(if (dark) 0x1F392F else 0xEAF5EC)
    val danger = color(if (dark) 0xFFC1B7 else 0xA43F35)
    val dangerWash = color(if (dark) 0x442825 else 0xFCECE9)
    val orange = color(if (dark) 0xF0C389 else 0x975516)
}
