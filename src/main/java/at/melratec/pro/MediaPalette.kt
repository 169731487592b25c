/*
 * Holds the eight colours for media graphics as one value, with one fixed set for dark display and
 * one for light.
 */
package at.melratec.pro

/** Farbsatz der Medien-Grafiken, für Tag- und Nachtdarstellung. */
data class MediaPalette(
    val ink: Int,
    val muted: Int,
    val accent: Int,
    val surface: Int,
    val wash: Int,
    val lineStrong: Int,
    val green: Int,
    val greenWash: Int,
) {
    companion object {
        val night = MediaPalette(
            color(0xEDF2FA), color(0xABB8CD), color(0x95B4FF),
            color(0x1B2230), color(0x243452),
            color(0x46536B), color(0xA6DCB9), color(0x1F392F),
        )
        val light = MediaPalette(
            color(0x172337), color(0x58667C), color(0x2359E8),
            color(0xFFFFFF), color(0xEDF2FF),
            color(0xCDD4E1), color(0x276344), color(0xEAF5EC),
        )

        /**
         * Picks the set from the theme's dark flag.
         */
        fun of(theme: Design): MediaPalette = if (theme.dark) night else light

        /**
         * These getters return the same instances as night and light.
         */
        val DARK: MediaPalette get() = night
        val LIGHT: MediaPalette get() = light
    }
}
