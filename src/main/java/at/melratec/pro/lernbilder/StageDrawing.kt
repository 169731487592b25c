/*
 * Contract for a stage renderer: draw one frame, and report whether formulas are needed, false by
 * default.
 */
package at.melratec.pro.lernbilder

interface StageDrawing {
    val needsFormulas: Boolean get() = false
    fun draw(p: StagePainter, stage: LessonStage, progress: Double, time: Double, intro: Double)
}
