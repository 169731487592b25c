/*
 * Publishes ThreePhaseStage as a top-level StageDrawing that Java reaches through
 * ThreePhaseStageKt.
 */
@file:JvmName("ThreePhaseStageKt")

package at.melratec.pro.lernbilder

val threePhaseStage: StageDrawing = ThreePhaseStage
