/*
 * Exposes SeriesParallelStage as a top-level StageDrawing value.
 */
@file:JvmName("SeriesParallelStageKt")

package at.melratec.pro.lernbilder

val seriesParallelStage: StageDrawing = SeriesParallelStage
