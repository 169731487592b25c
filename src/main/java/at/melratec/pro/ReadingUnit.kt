/*
 * Identified, titled unit made of an ordered list of reading blocks.
 */
package at.melratec.pro

data class ReadingUnit(val id: String, val title: String, val blocks: List<ReadingBlock>)
