package at.melratec.pro.lernbilder

/**
 * Exposes RectifierStage through the StageDrawing type.
 */
val rectifierStage: StageDrawing = RectifierStage
