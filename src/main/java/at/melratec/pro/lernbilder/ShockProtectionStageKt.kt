/*
 * Exposes the shock-protection drawing under a top-level StageDrawing property.
 */
@file:JvmName("ShockProtectionStageKt")

package at.melratec.pro.lernbilder

val shockProtectionStage: StageDrawing = ShockProtectionStage
