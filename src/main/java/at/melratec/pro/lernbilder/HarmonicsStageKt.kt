/*
 * Exposes the HarmonicsStage object as a top-level StageDrawing value.
 */
package at.melratec.pro.lernbilder

internal val harmonicsStage: StageDrawing = HarmonicsStage
