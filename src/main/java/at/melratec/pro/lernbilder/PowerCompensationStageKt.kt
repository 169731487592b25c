/*
 * Exposes the power-compensation stage object as a top-level StageDrawing value.
 */
package at.melratec.pro.lernbilder

val powerCompensationStage: StageDrawing = PowerCompensationStage
