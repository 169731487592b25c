/*
 * Reads and writes the stored appearance choice in private shared preferences and turns it into a
 * night-mode configuration override. Any stored value not among the three known keys falls back to
 * "system".
 */
package at.melratec.pro

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration

/** Stored appearance preference. */
object Appearance {
    val values = listOf("system" to "System", "light" to "Hell", "dark" to "Dunkel")

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    fun load(context: Context): String = prefs(context).getString("appearance", "system")
        ?.takeIf { value -> values.any { it.first == value } } ?: "system"

    fun save(context: Context, value: String) {
        require(values.any { it.first == value })
        // commit writes synchronously, so a load right after this call sees the new value.
        prefs(context).edit().putString("appearance", value).commit()
    }

    fun nightMode(value: String): Int? = when (value) {
        "light" -> Configuration.UI_MODE_NIGHT_NO
        "dark" -> Configuration.UI_MODE_NIGHT_YES
        else -> null
    }

    /** Returns a configuration override for the saved appearance, or null when the system setting applies. */
    fun override(base: Context): Configuration? {
        val mode = nightMode(load(base)) ?: return null
        return Configuration().apply {
            fontScale = 0f
            // Only the night bits are replaced. For example, a base of normal UI type with night
            // off becomes normal type with night on when "dark" is chosen.
            uiMode = mode or (base.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv())
        }
    }
}
