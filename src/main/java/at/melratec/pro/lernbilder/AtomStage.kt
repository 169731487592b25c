package at.melratec.pro.lernbilder

/** Stage drawing for the atom lessons. */
val atomStage: StageDrawing = AtomStage
