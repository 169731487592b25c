@file:JvmName("VoltageDropStageKt")

package at.melratec.pro.lernbilder

/**
 * Exposes the object under the StageDrawing type. JvmName fixes the Java class name.
 */
val voltageDropStage: StageDrawing = VoltageDropStage
