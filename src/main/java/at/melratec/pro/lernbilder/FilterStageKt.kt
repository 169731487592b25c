/*
 * Exposes the FilterStage object as a top-level value typed StageDrawing.
 */
package at.melratec.pro.lernbilder

val filterStage: StageDrawing = FilterStage
