/*
 * Maps each lesson stage to its scene drawing routine and paints that scene onto a canvas. The
 * drawing function is the check made before a view is built: it drops routines that need formulas
 * while no formula provider is registered. The draw function looks the routine up again without
 * that check. It scales the canvas from the 400-unit-wide base to the given width, clips to the
 * 400×420 base and then restores the canvas.
 */
package at.melratec.pro.lernbilder

import android.graphics.Canvas

/** Einstieg der transferierten Stage-Zeichenroutinen. */
internal object LessonIllustrations {

    /** Zeichenroutine der Stage, oder null, wenn sie Formeln braucht und kein Formel-Provider registriert ist. */
    fun drawing(stage: LessonStage): StageDrawing? = transferred(stage)?.takeIf {
        // Formel-Stages brauchen einen registrierten Formel-Provider
        !(it.needsFormulas && StageFormulas.provider == null)
    }

    /**
     * Several stages share one routine, for example DC_BASICS, ENERGY_BASICS and RESISTOR_NETWORKS
     * all use dcFoundationStage; the stage itself is passed to the routine on each draw.
     */
    private fun transferred(stage: LessonStage): StageDrawing? = when (stage) {
        LessonStage.CIRCUIT -> circuitStage
        LessonStage.ENERGY_BASICS -> dcFoundationStage
        LessonStage.MOTOR -> motorStage
        LessonStage.MEASUREMENT -> measurementStage
        LessonStage.RESISTOR_NETWORKS -> dcFoundationStage
        LessonStage.CHARGE_FIELD -> chargeFieldStage
        LessonStage.DC_BASICS -> dcFoundationStage
        LessonStage.CAPACITOR_BASICS -> capacitorBasicsStage
        LessonStage.DC_MEASUREMENT -> measurementControlStage
        LessonStage.KIRCHHOFF_BASICS -> circuitLawsStage
        LessonStage.SHOCK_PROTECTION -> shockProtectionStage
        LessonStage.SOURCE_LOADING -> sourceEnergyStage
        LessonStage.ENERGY_EFFICIENCY -> sourceEnergyStage
        LessonStage.SCHEMATIC_READING -> readingQualityStage
        LessonStage.MEASUREMENT_QUALITY -> readingQualityStage
        LessonStage.RL_TRANSIENT -> rlTransientStage
        LessonStage.RC_WORKED -> circuitLawsStage
        LessonStage.RECTIFICATION -> rectifierStage
        LessonStage.ATOM -> atomStage
        LessonStage.MAGNETISM -> magnetismStage
        LessonStage.VOLTAGE_DROP -> voltageDropStage
        LessonStage.FILTER -> filterStage
        LessonStage.AC -> acStage
        LessonStage.GRID -> gridStage
        LessonStage.REACTANCE -> reactanceStage
        LessonStage.TRANSFORMER -> transformerStage
        LessonStage.SERIES_PARALLEL -> seriesParallelStage
        LessonStage.THREE_PHASE -> threePhaseStage
        LessonStage.POWER_COMPENSATION -> powerCompensationStage
        LessonStage.RESONANCE -> resonanceStage
        LessonStage.SOLAR -> solarStage
        LessonStage.HARMONICS -> harmonicsStage
        LessonStage.INDUCTION -> inductionStage
        LessonStage.SEMICONDUCTOR -> semiconductorStage
        LessonStage.FAULT_TYPES, LessonStage.CONTACTS -> measurementControlStage
    }

    /**
     * Malt die Szene der Stage auf [canvas]: von der 400×420-Grundfläche auf [width] px skaliert und darauf beschnitten.
     * [time] (Sekunden) treibt die Animationen.
     * Rückgabe false, wenn die Stage keine Zeichenroutine hat.
     */
    fun draw(
        canvas: Canvas, painter: StagePainter, stage: LessonStage, progress: Double,
        width: Float, time: Double = 0.0,
    ): Boolean {
        val drawing = transferred(stage) ?: return false
        // Keeping the save count lets restoreToCount below undo the scale and the clip, together
        // with any saves the routine leaves open.
        val save = canvas.save()
        // Example: a width of 800 px gives scale 2, so the base corner (400, 420) lands at (800,
        // 840).
        val scale = width / 400f
        canvas.scale(scale, scale)
        canvas.clipRect(0f, 0f, 400f, 420f)
        // The painter is pointed at this canvas before every draw because one painter is reused
        // across a view's frames.
        painter.begin(canvas)
        drawing.draw(painter, stage, progress, time, 1.0)
        canvas.restoreToCount(save)
        return true
    }
}
