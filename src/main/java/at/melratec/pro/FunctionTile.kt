/*
 * Holds what one function tile shows, with optional progress and the action it runs.
 */
package at.melratec.pro

class FunctionTile(
    val symbol: Int,
    val tint: Int,
    val title: String,
    val subtitle: String,
    val badge: String,
    val label: String,
    val progress: Pair<Int, Int>? = null,
    val action: () -> Unit
)
