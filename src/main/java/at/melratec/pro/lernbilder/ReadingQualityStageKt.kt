@file:JvmName("ReadingQualityStageKt")

package at.melratec.pro.lernbilder

/** Stage drawing for the reading quality lesson. */
val readingQualityStage: StageDrawing = ReadingQualityStage
