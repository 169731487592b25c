/*
 * Supplies the app's colors and shape drawables. Instance colors choose between a light and a dark
 * RGB value using the night-mode bits read once at construction. Companion members hold colors
 * that ignore the theme, the gradient palette, the lookups from symbol name to drawable, and
 * factories for rounded and gradient drawables. Every color goes through the top-level color
 * function, which forces full opacity. Because dark is fixed when the instance is built, a Design
 * made before a configuration change keeps the old mode, and a new Design is needed to follow the
 * new one.
 */
@file:JvmName("DesignKt")

package at.melratec.pro

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable

/// Brand colors and drawables for one Android view tree.
/// Adaptive colors follow the night mode of the context's current configuration.
class Design(context: Context) {
        /**
         * Masks uiMode down to its night bits and compares them with UI_MODE_NIGHT_YES, so both
         * undefined and "no" night modes count as light.
         */
        val dark = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES

        /**
         * this.dark refers to the property, not the parameter of the same name; the color
         * properties below call this during initialization, so they rely on dark being declared
         * above them.
         */
        private fun adaptive(light: Int, dark: Int) = color(if (this.dark) dark else light)

        // Neutral surfaces: light canvas/card vs. dark canvas/card.
        val background = adaptive(0xF5F6FA, 0x10141D)
        val surface = adaptive(0xFFFFFF, 0x1B2230)
        val ink = adaptive(0x172337, 0xEDF2FA)
        val muted = adaptive(0x58667C, 0xABB8CD)
        val line = adaptive(0xE0E5EF, 0x344156)
        // Accent and wash: a deep blue on light; a lighter blue accent on the dark canvas.
        val accent = adaptive(0x2359E8, 0x95B4FF)
        val wash = adaptive(0xEDF2FF, 0x243452)
        // CTA fill.
        val action = adaptive(0x2359E8, 0x4C7DFF)
        // Amber brightens on dark.
        val amber = adaptive(0x975516, 0xF0C389)
        // Soft warm highlight.
        val warm = adaptive(0xFFF3DE, 0x3A3021)

        /**
         * Shared by all instances and usable without a Context; nothing here consults night mode.
         */
        companion object {
            // Fixed brand colors that do not follow the system theme.
            val night = color(0x0E1A33)
            val raised = color(0x13254A)
            val nightInk = color(0xEAF0FA)
            val nightMuted = color(0xA9B9D3)
            val hero = color(0x11213C)
            val lime = color(0xC9ED9D)
            val limeInk = color(0x173424)

            // Raw RGB gradient pairs; opacity is added when a gradient is built.
            val palette = listOf(
                0x075985 to 0x38BDF8,
                0x92400E to 0xF59E0B,
                0x4C1D95 to 0x8B5CF6,
                0x831843 to 0xEC4899,
                0x065F46 to 0x10B981,
                0x9A3412 to 0xFB923C,
            )

            // Each motif name is also a key in symbols, so looking a motif up there always finds a
            // drawable.
            val motifs = listOf("atom", "meter", "coil", "sine", "motor", "earth")

            // Keys are not always the resource names (threePhase maps to symbol_phase); an unknown
            // key makes get return null.
            val symbols: Map<String, Int> = mapOf(
                "atom" to R.drawable.symbol_atom,
                "charge" to R.drawable.symbol_charge,
                "current" to R.drawable.symbol_current,
                "source" to R.drawable.symbol_source,
                "resistor" to R.drawable.symbol_resistor,
                "lamp" to R.drawable.symbol_lamp,
                "practice" to R.drawable.symbol_practice,
                "magnet" to R.drawable.symbol_magnet,
                "capacitor" to R.drawable.symbol_capacitor,
                "diode" to R.drawable.symbol_diode,
                "coil" to R.drawable.symbol_coil,
                "transformer" to R.drawable.symbol_transformer,
                "earth" to R.drawable.symbol_earth,
                "sun" to R.drawable.symbol_sun,
                "sine" to R.drawable.symbol_sine,
                "reactance" to R.drawable.symbol_reactance,
                "phasor" to R.drawable.symbol_phasor,
                "power" to R.drawable.symbol_power,
                "resonance" to R.drawable.symbol_resonance,
                "filter" to R.drawable.symbol_filter,
                "threePhase" to R.drawable.symbol_phase,
                "motor" to R.drawable.symbol_motor,
                "harmonics" to R.drawable.symbol_harmonics,
                "meter" to R.drawable.symbol_meter,
                "cable" to R.drawable.symbol_cable,
                "schematic" to R.drawable.symbol_schematic,
                "node" to R.drawable.symbol_node,
                "efficiency" to R.drawable.symbol_efficiency,
                "voltmeter" to R.drawable.symbol_voltmeter,
                "switchContact" to R.drawable.symbol_switch_contact,
                "chargeCurve" to R.drawable.symbol_charge_curve,
                "coilSwitch" to R.drawable.symbol_coil_switch,
                "protectiveEarth" to R.drawable.symbol_protective_earth,
                "fuse" to R.drawable.symbol_fuse,
                "home" to R.drawable.symbol_home,
                "path" to R.drawable.symbol_path,
                "profile" to R.drawable.symbol_profile,
                "book" to R.drawable.symbol_book,
                "close" to R.drawable.symbol_close,
                "back" to R.drawable.symbol_back,
                "check" to R.drawable.symbol_check,
                "bolt" to R.drawable.symbol_bolt,
                "waveform" to R.drawable.symbol_waveform,
                "pause" to R.drawable.symbol_pause,
                "play" to R.drawable.symbol_play,
                "arrowRight" to R.drawable.symbol_arrow_right,
                "counterclockwise" to R.drawable.symbol_counterclockwise,
                "restart" to R.drawable.symbol_restart,
                "fit" to R.drawable.symbol_fit,
            )

            // Radius is in pixels; a stroke, when given, is drawn 1 pixel wide in that color, and
            // with no stroke no border is set.
            fun rounded(fill: Int, radius: Float, stroke: Int? = null) = GradientDrawable().apply {
                setColor(fill)
                cornerRadius = radius
                stroke?.let { setStroke(1, it) }
            }
            // Int overload that converts the radius, so integer pixel sizes can be passed
            // directly.
            fun rounded(fill: Int, radius: Int, stroke: Int? = null) = rounded(fill, radius.toFloat(), stroke)

            // The index wraps by palette size: with six pairs, index 7 picks the second pair. Both
            // ends pass through color to become opaque, and the gradient runs from the first color
            // at top-left to the second at bottom-right.
            fun gradient(index: Int, radius: Float) = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(
                    color(palette[index % palette.size].first),
                    color(palette[index % palette.size].second),
                ),
            ).apply { cornerRadius = radius }
            fun gradient(index: Int, radius: Int) = gradient(index, radius.toFloat())

            // For the listed topic IDs this returns a fixed symbol name, and every one of those
            // names is a key in symbols. Any other stop falls back to its own symbol. The map is
            // rebuilt on every call.
            fun symbol(stop: Stop): String = mapOf(
                "L31" to "schematic", "L29" to "node", "L34" to "efficiency",
                "L26" to "voltmeter", "L27" to "switchContact", "L30" to "chargeCurve",
                "L36" to "coilSwitch", "L25" to "protectiveEarth", "L28" to "fuse",
            )[stop.topicID] ?: stop.symbol
        }
}

/**
 * ORs in an all-ones alpha byte, so color(0x123456) yields 0xFF123456, a negative Int. Any alpha
 * bits already present in hex end up fully opaque.
 */
fun color(hex: Int) = 0xFF000000.toInt() or hex
