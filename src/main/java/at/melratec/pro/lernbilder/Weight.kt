/*
 * Numeric font-weight constants, from regular at 400 to black at 900.
 */
package at.melratec.pro.lernbilder

object Weight {
    const val REGULAR = 400
    const val MEDIUM = 500
    const val SEMIBOLD = 600
    const val BOLD = 700
    const val HEAVY = 800
    const val BLACK = 900
}
