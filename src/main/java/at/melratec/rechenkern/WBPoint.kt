/*
 * Mutable integer 2D point; plus and minus build new points component by component.
 */
package at.melratec.rechenkern

data class WBPoint(
    var x: Int = 0,
    var y: Int = 0
) {
    operator fun plus(b: WBPoint) = WBPoint(x + b.x, y + b.y)
    operator fun minus(b: WBPoint) = WBPoint(x - b.x, y - b.y)
}
