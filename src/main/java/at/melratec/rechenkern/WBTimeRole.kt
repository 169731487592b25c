/*
 * Names the role of a time point: initial, continuous, left or right of an event, or dcPoint.
 */
package at.melratec.rechenkern

enum class WBTimeRole { initial, continuous, eventLeft, eventRight, dcPoint }
