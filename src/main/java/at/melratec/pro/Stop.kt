/*
 * Holds one stop as a topic identifier, a title and a symbol.
 */
package at.melratec.pro

data class Stop(val topicID: String, val title: String, val symbol: String)
