/*
 * Exposes DCFoundationStage as a public StageDrawing value.
 */
package at.melratec.pro.lernbilder

val dcFoundationStage: StageDrawing = DCFoundationStage
