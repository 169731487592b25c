/*
 * Exposes the internal CircuitStage object as a public StageDrawing value.
 */
package at.melratec.pro.lernbilder

val circuitStage: StageDrawing = CircuitStage
