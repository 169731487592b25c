package at.melratec.pro.lernbilder

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
            texts += text to (paint.color and 0xFFFFFF)
            super.drawText(text, x, y, paint)
        }
        override fun drawPath(path: Path, paint: Paint) { shapes++; super.drawPath(path, paint) }
        override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) { shapes++; super.drawCircle(cx, cy, radius, paint) }
    }

    private fun draw(stage: LessonStage, progress: Double) =
        TextCanvas(Bitmap.createBitmap(400, 420, Bitmap.Config.ARGB_8888)).also {
            assertTrue(stage.name, LessonIllustrations.draw(it, StagePainter(), stage, progress, 400f, 1.5))
        }

    @Test
    fun everyStageDrawsEveryScene() {
        StageFormulaBridge.install(RuntimeEnvironment.getApplication())
        for (stage in LessonStage.values()) {
            assertNotNull(stage.name, LessonIllustrations.drawing(stage))
            for (index in stage.scenes.indices) {
                assertTrue("${stage.name} ${stage.scenes[index]}", draw(stage, index.toDouble()).let { it.shapes + it.texts.size > 0 })
            }
        }
        assertEquals(emptySet<String>(), StageFormulaBridge.unreadable)
    }

    @Test
    fun rectifierBridgeLightsTheDiodesOfEachHalfWave() {
        fun lit(progress: Double) = draw(LessonStage.RECTIFICATION, progress).texts
            .filter { (text, color) -> text.matches(Regex("D\\d")) && color == StageColors.lime and 0xFFFFFF }
            .map { it.first }.toSet()
        assertEquals(setOf("D1", "D4"), lit(2.0))
        assertEquals(setOf("D2", "D3"), lit(3.0))
    }
}
