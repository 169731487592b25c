/*
 * Draws an animated reactance lesson on a StagePainter in twelve scene sections. draw copies
 * progress and time into object fields, then calls the section helpers in order, each with its own
 * opacity from StagePainter.scene; a helper returns at once when that opacity is 0.003 or less.
 * The animated helpers read the stored time, so draw must set the fields first, and the
 * @Synchronized lock keeps concurrent draw calls from mixing those fields or the shared
 * symbolRect. Only the resonance chart takes its numbers from a ReactanceLessonDiagram; the other
 * sections use fixed coordinates.
 */
@file:JvmName("ReactanceStageKt")

package at.melratec.pro.lernbilder

import android.graphics.Path
import android.graphics.RectF
import at.melratec.pro.color
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * Inductive and capacitive reactance: DC/AC coils and capacitors, phase angle, ideal non-dissipative components,
 * energy exchange with the supply, and the resonant crossing of the two reactances.
 */
object ReactanceStage : StageDrawing {
    override val needsFormulas: Boolean get() = true
    /**
     * Stored by draw for the helpers: progress is read only through stageValue, while time drives
     * the moving waves, lamps and markers.
     */
    private var progress = 0.0
    private var time = 0.0
    /**
     * Opacity of section index at the current progress; draw passes each index from 0 to 11 once.
     */
    private fun stageValue(index: Int) = StagePainter.scene(progress, index)
    @Synchronized override fun draw(
        p: StagePainter,
        stage: LessonStage,
        progress: Double,
        time: Double,
        intro: Double,
    ) {
        this.progress = progress
        this.time = time
        // The title is additionally faded by the eased intro value.
        title(p, stageValue(0) * StageMath.ease(intro))
        dcAc(p, stageValue(1), true)
        slope(p, stageValue(2), true)
        // Coil and capacitor share the same helpers; lag −π/2 draws the current a quarter period
        // behind the voltage, +π/2 at index 7 ahead of it.
        phase(p, stageValue(3), -PI / 2, "IL eilt 90° nach")
        pendulum(p, stageValue(4))
        dcAc(p, stageValue(5), false)
        slope(p, stageValue(6), false)
        phase(p, stageValue(7), PI / 2, "IC eilt 90° vor")
        exchange(p, stageValue(8))
        crossing(p, stageValue(9))
        realCoil(p, stageValue(10))
        summary(p, stageValue(11))
    }
    private val amberColor = StageColors.amber
    private val electronColor = StageColors.electron
    private val white = color(0xFFFFFF)
    private val diagram = ReactanceLessonDiagram()
    private val dash44 = floatArrayOf(4f, 4f)
    private val symbolRect = RectF()
    /**
     * Index-matched with axisValueLabels: 200 lands at diagram.y(200) = 200, and 400 at y = 90,
     * the chart top.
     */
    private val axisValues = doubleArrayOf(200.0, 400.0)
    private val axisValueLabels = arrayOf("200", "400")
    private val frequencies = doubleArrayOf(0.0, 50.0, 100.0)
    private val frequencyLabels = arrayOf("0", "50", "100")
    /**
     * Flat x,y pairs: vertical axis from (60,90) down to the origin (60,310), then the frequency
     * axis to (360,310).
     */
    private val frame = doubleArrayOf(60.0,90.0, 60.0,310.0, 360.0,310.0)
    /**
     * Flat x,y pairs joining the coil side x = 60 to the capacitor side x = 340 from y = 200; this
     * loop dips to y = 290, upperLoop rises to y = 120.
     */
    private val lowerLoop = doubleArrayOf(60.0,200.0, 60.0,290.0, 340.0,290.0, 340.0,200.0)
    private val upperLoop = doubleArrayOf(60.0,200.0, 60.0,120.0, 340.0,120.0, 340.0,200.0)
    /**
     * Builds the named schematic symbol into a square of side size centered on (x, y) and strokes
     * it 3 wide in color at opacity o.
     */
    private fun symbol(p: StagePainter, name: String, x: Double, y: Double, size: Double, color: Int, o: Double) {
        val path = p.path()
        symbolRect.set((x-size/2).toFloat(), (y-size/2).toFloat(), (x+size/2).toFloat(), (y+size/2).toFloat())
        LessonSchematicSymbol.build(name, symbolRect, path)
        p.stroke(path, color, 3.0, o)
    }
// Titel: Spule · Kondensator, sinusförmige Blindgröße
    private fun title(p: StagePainter, o: Double) {
        if (o <= 0.003) return
        symbol(p, "coil",120.0,170.0,110.0, StageColors.copper, o); symbol(p, "capacitor", 280.0,170.0,110.0, StageColors.electron, o)
        val amber = amberColor; val path = p.path()
        // 121 points from x = 60 to 340 trace two sine periods (u · 4π) of amplitude 40 about y =
        // 300; subtracting time · 2 makes the wave scroll.
        for (i in 0..120) { val u = i / 120.0; val x = (60 + 280 * u).toFloat(); val y = (300 - sin(u * 4 * PI - time * 2) * 40).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y) }
        p.stroke(path, amber, 2.5, o)
    }
// Zwei Zweige: oben Gleichstrom, unten Wechselstrom
    private fun dcAc(p: StagePainter, o: Double, coil: Boolean) {
        if (o <= 0.003) return
        // Upper branch at y = 150 is the DC case, lower at y = 290 the AC case, both with the same
        // component.
        branch(p, o, coil, 150.0, false)
        branch(p, o, coil, 290.0, true)
        p.chip(if (coil) "Gleichstrom hell, Wechselstrom dunkel" else "Gleichstrom gesperrt, Wechselstrom fließt", 200.0, 385.0, 330.0,
            if (coil) StageColors.copper else StageColors.electron, o)
    }
    private fun branch(p: StagePainter, o: Double, coil: Boolean, y: Double, ac: Boolean) {
        p.stroke(p.rect(60.0,y - 50,280.0,100.0,6.0), StageColors.copper,3.0,o); p.fill(p.circle(60.0,y,18.0), StageColors.night,o)
        p.stroke(p.circle(60.0,y,18.0), StageColors.nightInk,2.5,o); p.text(if (ac) "~" else "=",60.0,y,20.0,800,if (ac) amberColor else StageColors.lime, alpha = o)
        p.fill(p.rect(150.0,y - 72,80.0,44.0), StageColors.night,o)
        symbol(p, if (coil) "coil" else "capacitor",190.0,y - 50,70.0, if (coil) StageColors.copper else StageColors.electron,o)
        // Capacitor on DC only flashes briefly while charging, every 4 s
        val charge = if (coil) { if (ac) 0.25 else 1.0 } else if (ac) 0.9 else { val s = time % 4.0; if (s < 0.6) 1.0 - s / 0.6 else 0.0 }
        p.glow(340.0,y,50.0, StageColors.amber,o * charge); p.fill(p.circle(340.0,y,15.0), StageColors.night,o)
        p.stroke(p.circle(340.0,y,15.0), StageColors.nightInk,2.5,o)
    }
// f-Achse, Linie steigt bzw fällt und markiert den aktuellen Arbeitspunkt
    private fun slope(p: StagePainter, o: Double, rising: Boolean) {
        if (o <= 0.003) return
        val x0 = 70.0; val x1 = 350.0; val y0 = 100.0; val y1 = 310.0
        p.stroke(p.polyline(frame), StageColors.nightMuted,2.0,o)
        p.text("f",365.0,y1 + 14,14.0,700, StageColors.nightMuted, alpha = o)
        p.text(if (rising) "XL" else "XC",60.0,76.0,14.0,700, if (rising) StageColors.copper else StageColors.electron, alpha = o)
        val curveColor = if (rising) StageColors.copper else StageColors.electron; val path = p.path()
        for (i in 0..120) { val u = i / 120.0; val px = (x0 + (x1 - x0) * u).toFloat()
            // Falling curve k = min(1, 0.06/(u + 0.03)) behaves like 1/f: raw 2.0 at u = 0 is
            // clamped to 1 until u = 0.03, u = 0.5 gives about 0.113, u = 1 about 0.058.
            val k = if (rising) u else min(1.0, 0.06 / (u + 0.03)); val py = (y1 - (y1 - y0) * k).toFloat()
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py) }
        p.stroke(path, curveColor,3.0,o)
        // (sin + 1)/2 spans 0 to 1, scaled into 0.05..0.95 so the dot stays off the chart ends,
        // swinging with a period of about 9 s (2π/0.7).
        val uu = (sin(time * 0.7) + 1) / 2 * 0.9 + 0.05
        val kk = if (rising) uu else min(1.0, 0.06 / (uu + 0.03))
        p.fill(p.circle(x0 + (x1 - x0) * uu, y1 - (y1 - y0) * kk,7.0), white,o)
        p.chip(if (rising) "XL = 2π · f · L" else "XC = 1 / (2π · f · C)",200.0,370.0,210.0,curveColor,o)
    }
// Spannung und Strom als Sinus mit 90° Versatz, dazu das Zeigerdiagramm
    private fun phase(p: StagePainter, o: Double, lag: Double, label: String) {
        if (o <= 0.003) return
        p.axis(150.0, 380.0, 190.0, o); val cycles = 1.5; val amber = amberColor; var path = p.path()
        // Voltage wave: 1.5 periods over x = 150..380, amplitude 75 around y = 190; the current
        // below uses amplitude 50 and adds lag to the same phase.
        for (i in 0..120) { val u = i/120.0; val x = (150 + 230 * u).toFloat(); val y = (190 - sin(u * PI * 2 * cycles - time) * 75).toFloat()
            if (i==0) path.moveTo(x,y) else path.lineTo(x,y) }
        p.stroke(path, amber,2.5,o); val electron = electronColor; path = p.path()
        for (i in 0..120) { val u = i/120.0; val x = (150 + 230 * u).toFloat(); val y = (190 - sin(u * PI * 2 * cycles - time + lag) * 50).toFloat()
            if (i==0) path.moveTo(x,y) else path.lineTo(x,y) }
        p.stroke(path, electron,2.5,o); val pcx = 75.0; val pcy = 190.0
        p.stroke(p.circle(pcx,pcy,55.0), StageColors.nightMuted,1.2,o)
        // Phasor circle of radius 55 beside the waves: voltage fixed at angle 0, current of length
        // 42 at angle lag.
        p.phasor(pcx,pcy,55.0,0.0, amber, opacity = o)
        p.phasor(pcx,pcy,42.0,lag, electron, opacity = o)
        p.text("U",pcx + 65,pcy - 12,13.0,700, amber, alpha = o)
        p.chip(label,200.0,340.0,180.0, electron,o); p.chip(if (lag < 0) "−90°" else "+90°",200.0,382.0,90.0, StageColors.lime,o)
    }
// Energiependel: positive und negative Hälften gleich groß, die Wirkleistung ist null
    private fun pendulum(p: StagePainter, o: Double) {
        if (o <= 0.003) return
        p.axis(30.0, 370.0, 200.0, o); val lime = StageColors.lime; var path = p.path()
        path.moveTo(30f, 200f)
        // The filled area starts and ends on the axis at y = 200 and is closed there; three full
        // periods (u · 6π) give equal lobes above and below.
        for (i in 0..120) { val u = i/120.0; path.lineTo((30 + 340 * u).toFloat(), (200 - sin(u * 6 * PI - time * 2) * 70).toFloat()) }
        path.lineTo(370f, 200f); path.close(); p.fill(path, StageColors.alpha(StageColors.lime, 0.22),o)
        path = p.path()
        for (i in 0..120) { val u = i/120.0; val x = (30 + 340 * u).toFloat(); val y = (200 - sin(u * 6 * PI - time * 2) * 70).toFloat()
            if (i==0) path.moveTo(x,y) else path.lineTo(x,y) }
        p.stroke(path, lime,2.5,o)
        p.text("ins Feld",90.0,112.0,12.0, color = lime, alpha = o); p.text("zurück ins Netz",140.0,290.0,12.0, color = lime, alpha = o)
        p.text("Ideale Spule",200.0,319.0,14.0, color = StageColors.nightMuted, alpha = o)
        p.mathChip("P = 0",200.0,351.0,240.0, StageColors.lime,o)
        p.mathChip("Q_{L} = U \u00B7 I_{L}",200.0,396.0,240.0, StageColors.lime,o)
    }
// Energie pendelt zwischen Spule und Kondensator, das Netz liefert keinen Blindstrom
    private fun exchange(p: StagePainter, o: Double) {
        if (o <= 0.003) return
        symbol(p, "coil",110.0,200.0,100.0, StageColors.copper,o); symbol(p, "capacitor",290.0,200.0,100.0, StageColors.electron,o)
        p.stroke(p.polyline(lowerLoop), StageColors.copper,2.5,o); p.stroke(p.polyline(upperLoop), StageColors.copper,2.5,o)
        val u = (sin(time * 2) + 1) / 2
        // Five lime dots 4 apart travel along the upper wire at y = 120; u has a period of π s,
        // moving the first dot between x = 110 and 290.
        repeat(5) { i ->
            p.glow(i * 4.0 + (110 + 180 * u),120.0,9.0, StageColors.lime,o)
        }
        p.text("Netz: kein Blindstrom",200.0,330.0,13.0, color = StageColors.nightInk, alpha = o)
        p.chip("QL + QC = 0", 200.0, 375.0, 220.0, StageColors.lime, o)
    }
// XL steigt, XC fällt, im Kreuzpunkt liegt die Resonanzfrequenz
    private fun crossing(p: StagePainter, o: Double) {
        if (o <= 0.003) return
        val copper = StageColors.copper; val electron = StageColors.electron
        p.stroke(p.line(diagram.x0,90.0, diagram.x0,diagram.bottom, 360.0,diagram.bottom), StageColors.nightMuted,2.0,o)
        val x0 = diagram.x0; val x1 = diagram.x1; val bottom = diagram.bottom; val height = diagram.height; var path = p.path()
        // u from 0 to 1 covers 0..100 Hz; at 100 Hz XL = 2π · 100 · 0.5 ≈ 314 Ω, plotted at y ≈
        // 137.
        for (i in 0..120) { val u = i / 120.0; val frequency = u * diagram.maximumFrequency
            val x = (x0 + (x1 - x0) * u).toFloat()
            val y = (bottom - diagram.inductiveReactance(frequency) / diagram.maximumReactance * height).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y) }
        p.stroke(path, copper,3.0,o)
        // The XC curve starts near 19.9 Hz at x ≈ 117.7, where its first point sits at the chart
        // top y = 90, so the infinite value at 0 Hz is never plotted.
        val start = diagram.capacitorVisibleFromFrequency; val xStart = diagram.x(start)
        path = p.path()
        for (i in 0..120) { val u = i / 120.0; val frequency = start + (diagram.maximumFrequency - start) * u
            val x = (xStart + (x1 - xStart) * u).toFloat()
            val y = (bottom - diagram.capacitiveReactance(frequency) / diagram.maximumReactance * height).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y) }
        p.stroke(path, electron,3.0,o)
        p.fill(p.circle(diagram.crossingX,diagram.crossingY,8.0), white,o)
        // Fixed label text that matches the computed crossing rounded; only its y follows
        // crossingY.
        p.text("≈ 50 Hz · 158 Ω",270.0,diagram.crossingY - 24,13.0,700, StageColors.nightInk, alpha = o)
        p.text("XL",340.0,120.0,13.0,700, copper, alpha = o)
        p.text("XC",138.0,104.0,13.0,700, electron, alpha = o)
        p.text("Ω",42.0,76.0,12.0, color = StageColors.nightMuted, alpha = o)
        for (i in axisValues.indices) p.text(axisValueLabels[i],x0 - 10,diagram.y(axisValues[i]),10.0, color = StageColors.nightMuted, anchor = Anchor.TRAILING, alpha = o)
        for (i in frequencies.indices) p.text(frequencyLabels[i],diagram.x(frequencies[i]),328.0,10.0, color = StageColors.nightMuted, alpha = o)
        p.text("f / Hz",350.0,348.0,11.0, color = StageColors.nightMuted, alpha = o)
        p.chip("0,5 H und 20 µF", 200.0, 370.0, 170.0, StageColors.lime, o)
    }
// Dieselbe Blindgröße, kleinere Amplitude und weniger als 90° Phasenwinkel
    private fun realCoil(p: StagePainter, o: Double) {
        if (o <= 0.003) return
        p.stroke(p.circle(140.0,200.0,90.0), StageColors.nightMuted,1.2,o)
        val amber = amberColor; p.phasor(140.0,200.0,90.0,0.0, amber, opacity = o)
        val electron = electronColor
        // −1.396 rad is −80°: the current phasor, shorter than the voltage phasor of 90, falls
        // short of the ideal quarter-period lag.
        p.phasor(140.0,200.0,70.0,-1.3962634015954636,electron, opacity = o)
        p.stroke(p.line(140.0,200.0,140.0,280.0), electron,1.0,o * 0.5,dash44)
        p.text("φ < 90°", 200.0, 252.0, 14.0, 700, electron, alpha = o)
        p.text("Kupfer- und Eisenverluste",290.0,150.0,12.0, color = StageColors.nightMuted, alpha = o)
        p.text("Güte",200.0,320.0,14.0, color = StageColors.nightMuted, alpha = o)
        p.mathChip("Q = X_{L} / R",200.0,368.0,210.0, StageColors.lime,o)
    }
    /**
     * Static closing section with the two reactance formulas and the magnitude of reactive power;
     * it reads no time.
     */
    private fun summary(p: StagePainter, o: Double) {
        if (o <= 0.003) return
        p.mathChip("X_{L} = 2 \u00B7 \u03C0 \u00B7 f \u00B7 L",200.0,110.0,260.0, StageColors.copper,o)
        p.mathChip("X_{C} = 1 / (2 \u00B7 \u03C0 \u00B7 f \u00B7 C)",200.0,172.0,260.0, StageColors.electron,o)
        p.text("Ideale Bauteile: Betrag der Blindleistung",200.0,225.0,13.0, color = StageColors.nightMuted, alpha = o)
        p.mathChip("|Q| = U · I", 200.0, 266.0, 260.0, StageColors.lime, o)
    }
}

/** Stage drawing for the reactance lesson. */
val reactanceStage: StageDrawing = ReactanceStage
