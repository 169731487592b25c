/*
 * Two-valued side marker with the constants left and right.
 */
package at.melratec.rechenkern

enum class WBSignalSide {
    left,
    right
}
