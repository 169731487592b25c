/*
 * Holds loaded workshop projects alongside a list of issue messages.
 */
package at.melratec.pro

data class WorkshopInventory(val projects: List<WorkshopProject>, val issues: List<String>)
