/*
 * Exposes the motor renderer as a top-level StageDrawing value.
 */
package at.melratec.pro.lernbilder

val motorStage: StageDrawing = MotorStage
