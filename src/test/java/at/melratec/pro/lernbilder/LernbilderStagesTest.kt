/*
 * Draws every scene of every lesson stage through the same illustration builder the lesson page
 * uses and records what reaches the canvas. TextCanvas subclasses Canvas to count paths, circles
 * and pictures and to keep each drawn text with its RGB colour. One test requires every scene to
 * draw something and the formula bridge to collect no unreadable entries. The other test uses the
 * recorded colours to find which diode labels the rectifier stage highlights in each scene.
 */
package at.melratec.pro.lernbilder

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Picture
import android.view.View
import at.melratec.pro.LessonBlock
import at.melratec.pro.ReadingBlock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LernbilderStagesTest {
    /** Counts the shapes a stage draws and keeps every text with its colour, alpha left out. */
    private class TextCanvas(bitmap: Bitmap) : Canvas(bitmap) {
        val texts = ArrayList<Pair<String, Int>>()
        var shapes = 0
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            // Masking with 0xFFFFFF drops the alpha byte, so faded and opaque text compare equal.
            texts += text to (paint.color and 0xFFFFFF)
            super.drawText(text, x, y, paint)
        }
        override fun drawPath(path: Path, paint: Paint) { shapes++; super.drawPath(path, paint) }
        override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) { shapes++; super.drawCircle(cx, cy, radius, paint) }
        override fun drawPicture(picture: Picture) { shapes++; super.drawPicture(picture) }
    }

    /** Builds the reading block's illustration as the lesson page does and draws it once. */
    private fun draw(stage: LessonStage, index: Int): TextCanvas {
        val block = LessonBlock("unit", 1, "", ReadingBlock("Titel", "Text", "", stage.scenes[index]), true, false, index, stage.key)
        val view = lessonIllustration(RuntimeEnvironment.getApplication(), block, index, LessonIllustrationClock())
            ?: throw AssertionError("${stage.name} has no illustration")
        // The width is fixed at 400 px and the height is left open, so the view chooses its own
        // height before layout.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        return TextCanvas(Bitmap.createBitmap(400, 420, Bitmap.Config.ARGB_8888)).also { view.draw(it) }
    }

    @Test
    fun everyStageDrawsEveryScene() {
        for (stage in LessonStage.values()) {
            for (index in stage.scenes.indices) {
                val canvas = draw(stage, index)
                assertTrue("${stage.name} ${stage.scenes[index]}", canvas.shapes + canvas.texts.size > 0)
            }
        }
        // This set must still be empty after every scene of every stage has been drawn.
        assertEquals(emptySet<String>(), StageFormulaBridge.unreadable)
    }

    @Test
    fun rectifierBridgeLightsTheDiodesOfEachHalfWave() {
        // A diode counts as lit when its "D<n>" label is drawn in lime; both colours are masked
        // the same way, so alpha is ignored.
        fun lit(index: Int) = draw(LessonStage.RECTIFICATION, index).texts
            .filter { (text, color) -> text.matches(Regex("D\\d")) && color == StageColors.lime and 0xFFFFFF }
            .map { it.first }.toSet()
        assertEquals(setOf("D1", "D4"), lit(2))
        assertEquals(setOf("D2", "D3"), lit(3))
    }
}
