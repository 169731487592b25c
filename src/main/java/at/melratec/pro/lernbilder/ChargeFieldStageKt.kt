@file:JvmName("ChargeFieldStageKt")

package at.melratec.pro.lernbilder

/**
 * Same object as ChargeFieldStage; Java callers reach it through ChargeFieldStageKt.
 */
val chargeFieldStage: StageDrawing = ChargeFieldStage
