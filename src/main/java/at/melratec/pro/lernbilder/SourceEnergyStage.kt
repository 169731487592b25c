package at.melratec.pro.lernbilder

/**
 * Typed as StageDrawing, so callers see only the interface.
 */
val sourceEnergyStage: StageDrawing = SourceEnergyStage
