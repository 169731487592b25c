/*
 * Loads formula-catalog.json from assets once and shares the parsed FormulaData for the life of
 * the process.
 */
package at.melratec.pro

import android.content.Context

import kotlin.text.Charsets

object Formulas {
    @Volatile private var value: FormulaData? = null

    /**
     * Uses double-checked locking: the volatile field lets callers skip the lock after the first
     * load, and the second check stops racing threads from parsing twice.
     */
    fun data(context: Context): FormulaData {
        value?.let { return it }
        synchronized(this) {
            value?.let { return it }
            val json = context.applicationContext.assets.open("formula-catalog.json")
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
            return FormulaData(json).also { value = it }
        }
    }
}
