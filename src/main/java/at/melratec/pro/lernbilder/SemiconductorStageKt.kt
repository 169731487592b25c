/*
 * Exposes the SemiconductorStage object as a top-level StageDrawing value.
 */
@file:JvmName("SemiconductorStageKt")

package at.melratec.pro.lernbilder

val semiconductorStage: StageDrawing = SemiconductorStage
