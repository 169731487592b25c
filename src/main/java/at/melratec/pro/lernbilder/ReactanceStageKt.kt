@file:JvmName("ReactanceStageKt")

package at.melratec.pro.lernbilder

/** Stage drawing for the reactance lesson. */
val reactanceStage: StageDrawing = ReactanceStage
