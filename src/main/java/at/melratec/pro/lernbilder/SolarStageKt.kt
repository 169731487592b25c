package at.melratec.pro.lernbilder

/**
 * Animated stage that follows light on its way from the sun to the house
 * (scenes see [SolarStage]).
 */
val solarStage: StageDrawing = SolarStage
