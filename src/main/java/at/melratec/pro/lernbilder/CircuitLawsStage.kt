package at.melratec.pro.lernbilder

/**
 * Exposes the stage as a StageDrawing, so callers use the interface type.
 */
val circuitLawsStage: StageDrawing = CircuitLawsStage
