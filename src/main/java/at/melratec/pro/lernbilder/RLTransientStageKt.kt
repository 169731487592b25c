/*
 * Exposes the RL transient stage singleton as a StageDrawing value.
 */
package at.melratec.pro.lernbilder

val rlTransientStage: StageDrawing = RLTransientStage
