/*
 * Identifies a winding by part identifier and index, compared by value.
 */
package at.melratec.rechenkern

data class WBWindingKey(val partID: String, val index: Int)
