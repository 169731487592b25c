/*
 * Plain value holder for one tile's display data; id may be omitted.
 */
package at.melratec.pro

data class Tile(
    val title: String,
    val subtitle: String,
    val count: String,
    val tint: Int,
    val symbol: String,
    val route: String,
    val id: String = ""
)
