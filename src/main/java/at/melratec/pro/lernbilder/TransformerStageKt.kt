/*
 * Publishes TransformerStage as a top-level StageDrawing that Java reaches through
 * TransformerStageKt.
 */
@file:JvmName("TransformerStageKt")

package at.melratec.pro.lernbilder

val transformerStage: StageDrawing = TransformerStage
