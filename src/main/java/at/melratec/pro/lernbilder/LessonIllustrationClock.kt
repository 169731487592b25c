/*
 * Holds the single active illustration index for one screen; activate tells only the registered
 * views whose index loses or gains that role to update themselves.
 */
package at.melratec.pro.lernbilder

import android.os.SystemClock

/**
 * Taktgeber pro Lektionsbildschirm: genau ein Baustein animiert jeweils.
 */
class LessonIllustrationClock {
    val opened = SystemClock.uptimeMillis()
    /**
     * -1 means no index is active yet.
     */
    var active = -1
        private set

    private val views = ArrayList<LessonIllustrationView>(4)

    fun activate(index: Int) {
        if (index == active) return
        val old = active
        active = index
        for (view in views) if (view.index == old || view.index == index) view.update()
    }

    internal fun attach(view: LessonIllustrationView) {
        if (view !in views) views.add(view)
    }

    internal fun detach(view: LessonIllustrationView) {
        views.remove(view)
    }
}
