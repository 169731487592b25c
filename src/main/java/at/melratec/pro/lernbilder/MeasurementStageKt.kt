/*
 * Exposes MeasurementStage as a top-level StageDrawing under a fixed JVM class name.
 */
@file:JvmName("MeasurementStageKt")

package at.melratec.pro.lernbilder

val measurementStage: StageDrawing = MeasurementStage
