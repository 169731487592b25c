@file:JvmName("InductionStageKt")

package at.melratec.pro.lernbilder

/** Induktions-Stage im transferierten Stage-Vokabular. */
internal val inductionStage: StageDrawing = InductionStage
