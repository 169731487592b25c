package at.melratec.pro.lernbilder

/** Stage drawing for the AC lessons. */
val acStage: StageDrawing = ACStage
