package at.melratec.pro.lernbilder

/**
 * Exposes the MeasurementControlStage object through the StageDrawing type.
 */
val measurementControlStage: StageDrawing = MeasurementControlStage
