/*
 * Names the two edge directions, rising and falling, as enum constants.
 */
package at.melratec.rechenkern

enum class WBScopeEdge {
    rising,
    falling,
}
