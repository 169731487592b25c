package at.melratec.pro.lernbilder

import android.graphics.RadialGradient
import android.graphics.Shader

/**
 * A radial-gradient "material" for one `paint.shader`. Always circular, so `[RadialGradient]` is used
 * directly, mapped over the UNIT circle (center origin, radius 1). Built from [StageColors] (alpha baked).
 */
class RadialStyle(colors: IntArray, stops: FloatArray) {
    /**
     * Mapped to the unit circle, so the caller must scale and translate it into place. CLAMP
     * repeats the outer colour beyond radius 1. colors and stops must have equal length.
     */
    val shader: Shader = RadialGradient(0f, 0f, 1f, colors, stops, Shader.TileMode.CLAMP)

    companion object {
        /** Radial light: saturated core → faint haze → clear. */
        fun glow(color: Int, strength: Double = 0.85): RadialStyle = RadialStyle(
            colors = intArrayOf(StageColors.alpha(color, strength), StageColors.alpha(color, strength * 0.3), StageColors.alpha(color, 0.0)),
            stops = floatArrayOf(0f, 0.5f, 1f),
        )

        /**
         * Lit-material sphere: a highlight / midtone / shadow [light→mid→dark] trio with the
         * middle stop at 55%.
         */
        fun ball(light: Int, mid: Int, dark: Int): RadialStyle =
            RadialStyle(intArrayOf(light, mid, dark), floatArrayOf(0f, 0.55f, 1f))

        /** Generic three-stop gradient. */
        fun of(c0: Int, c1: Int, c2: Int, middle: Float): RadialStyle =
            RadialStyle(intArrayOf(c0, c1, c2), floatArrayOf(0f, middle, 1f))
    }
}
