/*
 * Holds a channel's id, name and unit as an immutable value.
 */
package at.melratec.rechenkern

data class WBScopeChannel(val id: String, val name: String, val unit: String)
