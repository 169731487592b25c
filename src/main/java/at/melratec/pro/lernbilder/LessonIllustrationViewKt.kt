@file:JvmName("LessonIllustrationViewKt")

package at.melratec.pro.lernbilder

import android.content.Context
import android.view.View

import at.melratec.pro.LessonBlock

/**
 * Liefert die Lernbild-View für einen Baustein, oder null ohne Takt, ohne Stage bzw. Szene,
 * bei unbekannten Stage-IDs oder wenn die Zeichenroutine nicht verfügbar ist (z. B. ohne Formel-Provider).
 */
fun lessonIllustration(context: Context, block: LessonBlock, index: Int, clock: LessonIllustrationClock?): View? {
    if (clock == null || block.stage.isEmpty() || block.block.scene.isEmpty()) return null
    val stage = LessonStage.from(block.stage) ?: return null
    // Formel-Brücke registrieren, bevor die Zeichenroutine geprüft wird
    StageFormulaBridge.install(context)
    val drawing = LessonIllustrations.drawing(stage) ?: return null
    return LessonIllustrationView(context, stage, drawing, block.localIndex, index, clock)
}
