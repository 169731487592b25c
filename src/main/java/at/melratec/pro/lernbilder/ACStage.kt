/*
 * Draws every AC lesson scene on each frame. Each scene helper takes its opacity from
 * StagePainter.scene for a fixed index and returns at once when that opacity is 0.003 or less, so
 * only the visible scenes add anything. draw copies progress, time and intro into the object's
 * fields, which the helpers then read, and it is synchronized because this single object holds
 * that per-frame state. Curves are built as 121-point paths over a fraction s from 0 to 1, and
 * most of them move with time. The alpha property turns time into a rotor angle that makes one
 * turn every 3 time units.
 */
package at.melratec.pro.lernbilder

import android.graphics.Path
import at.melratec.pro.color
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** Stage drawing for the AC lessons. */
val acStage: StageDrawing = ACStage

/** AC lesson stages: phasor and sine, DC vs. AC, generator, frequency, peak, RMS, phase shift, R/L/C, power, three-phase, scope, distortion, summary. */
object ACStage : StageDrawing {
  /**
   * These are the frame inputs copied in by draw; the private helpers read them here instead of
   * taking them as parameters.
   */
  private var progress = 0.0
  private var time = 0.0

  private val amberColor = StageColors.amber
  private val electronColor = StageColors.electron
  private val white = color(0xFFFFFF)
  private val scopeFill = color(0x0B2A1E)

  // Labels are built once per whole degree and cached.
  private fun alpha(degrees: Int): String {
    // degrees comes from truncating alpha, which for non-negative time lies in [0, 2π), so it
    // falls in 0..359 and indexes inside the 360-slot cache.
    var label = alphaLabels[degrees]
    if (label == null) {
      label = "α = ${degrees}°"
      alphaLabels[degrees] = label
    }
    return label
  }
  private fun sceneValue(index: Int) = StagePainter.scene(progress, index)
  /**
   * The angle is time · 2π / 3 wrapped to one turn. For example, time 4.5 gives 3π % 2π = π.
   */
  private val alpha get() = time * 2.0 * PI / 3.0 % (2.0 * PI)

  override val needsFormulas: Boolean get() = true

  /**
   * Each draw writes the fields and then reads them throughout the helper calls, so without the
   * lock two overlapping draws would mix their inputs.
   */
  @Synchronized
  override fun draw(
    p: StagePainter,
    stage: LessonStage,
    progress: Double,
    time: Double,
    intro: Double,
  ) {
    this.progress = progress
    this.time = time
    this.intro = intro
    // The phasor scene shows while index 0 is active, eased in by intro, and stays up through
    // index 3, which also fades in its formula chip; max keeps whichever of the two is larger.
    phasorAndSine(p, max(sceneValue(0) * StageMath.ease(intro), sceneValue(3)))
    dcVsAc(p, sceneValue(1))
    generator(p, sceneValue(2))
    frequency(p, sceneValue(4))
    peak(p, sceneValue(5))
    rms(p, sceneValue(6))
    shift(p, sceneValue(7))
    // One routine draws the R, L and C scenes. phi shifts the current curve and phasor against the
    // voltage: 0 for R, −π/2 for L and +π/2 for C.
    component(p, sceneValue(8), 0.0, "R", "gleichphasig")
    component(
      p,
      sceneValue(9),
      -PI / 2,
      "L",
      "Strom eilt 90° nach",
      "XL = 2π · f · L",
    )
    component(
      p,
      sceneValue(10),
      PI / 2,
      "C",
      "Strom eilt 90° vor",
      "XC = 1 / (2π · f · C)",
    )
    power(p, sceneValue(11))
    threePhase(p, sceneValue(12))
    scope(p, sceneValue(13))
    distorted(p, sceneValue(14))
    summary(p, sceneValue(15))
  }

  private fun phasorAndSine(p: StagePainter, o: Double) {
    if (o <= 0.003) return
    val a = alpha
    val cx = 90.0
    val cy = 200.0
    val r = 60.0
    p.stroke(p.circle(cx, cy, r), StageColors.nightMuted, 1.5, o)
    axis(p, 20.0, 385.0, cy, o)
    phasor(p, cx, cy, r, a, amberColor, opacity = o)
    // y is the height of the phasor tip, and the dashed line carries it across to the curve's end.
    // plotX moves from 170 to 380 as a goes from 0 to 2π; for example, a = π gives 275.
    val y = cy - sin(a) * r
    val plotX = 170.0 + a / (2.0 * PI) * 210.0
    p.stroke(p.line(cx + cos(a) * r, y, plotX, y), amberColor, 1.0, 0.6 * o, dash44)

    val path = p.path()
    // The trace is rebuilt each frame from angle 0 up to a, so it grows with the rotating phasor
    // and starts over when alpha wraps.
    for (i in 0..120) {
      val s = i / 120.0
      val sx = (170 + (plotX - 170) * s).toFloat()
      val sy = (cy - sin(s * a) * r).toFloat()
      if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
    }
    p.stroke(path, amberColor, 2.5, o)
    p.fill(p.circle(plotX, y, 5.0), amberColor, o)
    // Degrees are truncated, so 59.9° shows as 59°. The cached label avoids building a new string
    // every frame.
    p.text(alpha((a * 180.0 / PI).toInt()), cx, 290.0, 13.0, color = StageColors.nightInk, alpha = o)
    p.chip("u = û · sin α", cx + 110.0, 360.0, 160.0, amberColor, o * sceneValue(3))
  }

  private fun dcVsAc(p: StagePainter, o: Double) {
    if (o <= 0.003) return
    lane(p, o, 150.0, "Gleichstrom: immer in eine Richtung", false)
    lane(p, o, 270.0, "Wechselstrom: pendeln auf der Stelle", true)
  }

  private fun lane(p: StagePainter, o: Double, y: Double, label: String, ac: Boolean) {
    p.stroke(p.line(40.0, y, 360.0, y), StageColors.copper, 14.0, 0.5 * o)
    for (i in 0 until 12) {
      // There are twelve electrons 28 px apart. In the AC lane each one swings ±12 px around its
      // base once every 1.5 time units. In the DC lane, for non-negative time, they drift right at
      // 18 px per time unit and wrap after 336 px, so x stays in [40, 376).
      val base = 40.0 + (i * 28).toDouble()
      val x =
        if (ac) {
          base + sin(time * 2.0 * PI / 1.5) * 12.0
        } else {
          40.0 + (base - 40.0 + time * 18.0) % 336.0
        }
      p.electron(x, y, o)
    }
    p.text(label, 200.0, y - 30.0, color = if (ac) amberColor else StageColors.lime, alpha = o)
  }

  private fun generator(p: StagePainter, o: Double) {
    if (o <= 0.003) return
    val a = alpha
    p.fill(p.rect(30.0, 110.0, 60.0, 160.0, 8.0), StageColors.alpha(StageColors.proton, 0.8), o)
    p.fill(p.rect(310.0, 110.0, 60.0, 160.0, 8.0), StageColors.alpha(StageColors.electron, 0.8), o)
    p.text("N", 60.0, 190.0, 26.0, 800, color = white, alpha = o)
    p.text("S", 340.0, 190.0, 26.0, 800, color = white, alpha = o)
    for (i in 0..4) {
      val y = 130.0 + i * 30.0
      p.stroke(p.line(92.0, y, 308.0, y), StageColors.lime, 1.0, 0.35 * o, dash66)
    }
    val s = sin(a)
    // The coil's projected width is |sin a| × 100 px, with at least 4 px drawn so the rectangle
    // does not vanish edge-on; at a = π/2 it is 100 px wide.
    val rw = kotlin.math.abs(sin(a)) * 100.0
    p.stroke(p.rect(200.0 - rw / 2.0, 120.0, max(4.0, rw), 140.0, 6.0), StageColors.copper, 4.0, o)

    val path = p.path()
    for (i in 0..120) {
      val s0 = i / 120.0
      val sx = (110 + 180 * s0).toFloat()
      // This is one full sine across 180 px, and the dot at x = 110 + 180 · a / 2π rides on it at
      // the rotor's current point in the cycle.
      val sy = (340 - sin(s0 * 2 * PI) * 26).toFloat()
      if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
    }
    p.stroke(path, amberColor, 2.5, o)
    p.fill(p.circle(110.0 + 180.0 * (a / (2 * PI)), 340.0 - s * 26.0, 5.0), amberColor, o)
    // For example, a = π/2 gives |s| = 1 and the "maximal" hint, a = 0.1 gives |s| ≈ 0.1 and the
    // "u ≈ 0" hint, and a = π/4 (|s| ≈ 0.71) matches neither case.
    val hint =
      when {
        kotlin.math.abs(s) > 0.85 -> "Fläche parallel zum Feld: |u| maximal"
        kotlin.math.abs(s) < 0.2 -> "Fläche senkrecht zum Feld: u ≈ 0"
        else -> ""
      }
    p.text(hint, 200.0, 300.0, 11.0, color = StageColors.nightInk, alpha = o)
  }

  private fun frequency(p: StagePainter, o: Double) {
    if (o <= 0.003) return
    val cy = 190.0
    axis(p, 30.0, 370.0, cy, o)
    val path = p.path()
    for (i in 0..120) {
      val s = i / 120.0
      val sx = (30 + 340 * s).toFloat()
      // Two periods span 340 px and scroll by time · 2, so one period is 170 px wide.
      val sy = (cy - sin(s * 2 * PI * 2 - time * 2) * 70).toFloat()
      if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
    }
    p.stroke(path, amberColor, 2.5, o)
    val y1 = cy + 95.0
    p.stroke(p.line(30.0, y1, 200.0, y1), StageColors.lime, 2.0, o)
    // The ticks at x 30 and 200 are 170 px apart, exactly one period of the curve above, which is
    // what the T = 20 ms label refers to.
    for (t in TICKS) p.stroke(p.line(t, y1 - 10.0, t, y1 + 10.0), StageColors.lime, 2.0, o)
    p.text("Periode", 115.0, 310.0, 12.0, color = StageColors.nightMuted, alpha = o)
    p.mathText("T = 20 unit(ms)", 115.0, 334.0, 17.0, StageColors.lime, alpha = o)
    p.chip("f = 1 / T", 110.0, 382.0, 120.0, StageColors.amber, alpha = o)
    p.chip("50 Hz ↔ 20 ms", 280.0, 382.0, 150.0, StageColors.lime, alpha = o)
  }

  private fun peak(p: StagePainter, o: Double) {
    if (o <= 0.003) return
    val cy = 200.0
    val crestX = 86.0
    axis(p, 30.0, 370.0, cy, o)
    val path = p.path()
    for (i in 0..120) {
      val s = i / 120.0
      val sx = (30 + 340 * s).toFloat()
      // With 1.5 periods over 340 px, the first crest is at s = 1/6, x ≈ 30 + 340/6 ≈ 86.7. crestX =
      // 86 puts the û marker on that crest. The marker runs from cy to 110 = cy − 90, one
      // amplitude.
      val sy = (cy - sin(s * 2 * PI * 1.5) * 90).toFloat()
      if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
    }
    p.stroke(path, amberColor, 2.5, o)
    p.stroke(p.line(crestX, cy, crestX, 110.0), StageColors.lime, 2.0, o)
    p.text("û", crestX + 14, 150.0, 18.0, 800, color = StageColors.lime, alpha = o)
    p.stroke(p.line(360.0, 110.0, 360.0, 290.0), StageColors.electron, 2.0, o, dash54)
    p.text("2 · û", 338.0, 200.0, 13.0, color = StageColors.electron, anchor = Anchor.TRAILING, alpha = o)
    // The dot crosses the plot once every 4 time units and uses the same formula as the curve, so
    // it always stays on the trace.
    val phase = time / 4.0 % 1.0
    val dx = 30 + 340 * phase
    val dy = cy - sin(phase * 2 * PI * 1.5) * 90.0
    p.fill(p.circle(dx, dy, 6.0), white, o)
    p.text("u", dx + 12, dy - 12, 14.0, 700, color = white, alpha = o)
    p.chip("Augenblickswert u ändert sich ständig", 200.0, 370.0, 320.0, amberColor, alpha = o)
  }

  private fun rms(p: StagePainter, o: Double) {
    if (o <= 0.003) return
    lamp(p, o, 110.0, "230 V =")
    lamp(p, o, 290.0, "325 V Scheitel ~")
    axis(p, 40.0, 360.0, 290.0, o)
    // This line at y 250 is 40 px above the axis, close to the curve's 57 px amplitude divided by
    // √2 (≈ 40.3), so it marks the RMS level.
    p.stroke(p.line(40.0, 250.0, 360.0, 250.0), StageColors.lime, 2.5, o)
    val path = p.path()
    for (i in 0..120) {
      val s = i / 120.0
      val sx = (40 + 320 * s).toFloat()
      // Two periods with an amplitude of 57 px around the axis at y 290.
      val sy = (290 - sin(s * 2 * PI * 2) * 57).toFloat()
      if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
    }
    p.stroke(path, amberColor, 2.5, o)
    p.chip("U = û / √2", 200.0, 375.0, 140.0, StageColors.lime, alpha = o)
  }

  private fun lamp(p: StagePainter, o: Double, x: Double, label: String) {
    p.glow(x, 140.0, 60.0, StageColors.amber, 0.85 * o)
    p.fill(p.circle(x, 140.0, 18.0), StageColors.night, o)
    p.stroke(p.circle(x, 140.0, 18.0), StageColors.nightInk, 2.5, o)
    p.text(label, x, 190.0, color = StageColors.nightInk, alpha = o)
  }

  private fun shift(p: StagePainter, o: Double) {
    if (o <= 0.003) return
    val cy = 190.0
    // The curves, peak marks and Δt bar all take their positions from phaseDiagram, so they stay
    // aligned. With its defaults, one period is 340 / 1.5 ≈ 226.7 px and the voltage peak sits at
    // x ≈ 86.7. The current peak lies lagRadians / 2π of a period later.
    axis(p, phaseDiagram.x0, phaseDiagram.x1, cy, o)

    val path = p.path()
    for (i in 0..120) {
      val s = i / 120.0
      val sx = (phaseDiagram.x0 + (phaseDiagram.x1 - phaseDiagram.x0) * s).toFloat()
      val sy = (cy - phaseDiagram.voltage(s) * 80.0).toFloat()
      if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
    }
    p.stroke(path, amberColor, 2.5, o)

    val ipath = p.path()
    for (i in 0..120) {
      val s = i / 120.0
      val sx = (phaseDiagram.x0 + (phaseDiagram.x1 - phaseDiagram.x0) * s).toFloat()
      val sy = (cy - phaseDiagram.current(s) * 55.0).toFloat()
      if (i == 0) ipath.moveTo(sx, sy) else ipath.lineTo(sx, sy)
    }
    p.stroke(ipath, electronColor, 2.5, o)

    // The marks start at y 110 and 135, which are the voltage and current crests (cy − 80 and cy −
    // 55), and run down to the Δt bar.
    peakMark(p, o, phaseDiagram.voltagePeakX, 110.0, amberColor)
    peakMark(p, o, phaseDiagram.currentPeakX, 135.0, electronColor)

    // The lime bar along y 300 spans the gap between the two peaks; this is the Δt in the formula
    // chip.
    p.stroke(p.line(phaseDiagram.voltagePeakX, 300.0, phaseDiagram.currentPeakX, 300.0), StageColors.lime, 3.0, o)
    p.text("Δt", (phaseDiagram.voltagePeakX + phaseDiagram.currentPeakX) / 2, 318.0, 13.0, color = StageColors.lime, alpha = o)
    p.text("u", 60.0, 110.0, 15.0, 700, color = amberColor, alpha = o)
    p.text("i", 120.0, 140.0, 15.0, 700, color = electronColor, alpha = o)
    p.chip("φ = 360° · Δt / T", 200.0, 370.0, 180.0, StageColors.lime, alpha = o)
  }

  private fun peakMark(p: StagePainter, o: Double, x: Double, peakY: Double, color: Int) {
    p.stroke(p.line(x, peakY, x, 300.0), color, 1.0, 0.45 * o, dash34)
    p.stroke(p.line(x, 294.0, x, 306.0), StageColors.lime, 2.0, o)
  }

  private fun component(
    p: StagePainter,
    o: Double,
    phi: Double,
    title: String,
    phaseLabel: String,
    formula: String? = null,
  ) {
    if (o <= 0.003) return
    val cy = 190.0
    axis(p, 150.0, 380.0, cy, o)

    val path = p.path()
    for (i in 0..120) {
      val s = i / 120.0
      val sx = (150 + 230 * s).toFloat()
      // The voltage (amplitude 75) and the current (amplitude 50) share 1.5 periods over 230 px
      // and scroll with time. Adding phi moves the current's crests: a positive phi puts them
      // earlier, further left.
      val sy = (cy - sin(s * 2 * PI * 1.5 - time) * 75).toFloat()
      if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
    }
    p.stroke(path, amberColor, 2.5, o)
    val path1 = p.path()
    for (i in 0..120) {
      val s = i / 120.0
      val sx = (150 + 230 * s).toFloat()
      val sy = (cy - sin(s * 2 * PI * 1.5 - time + phi) * 50).toFloat()
      if (i == 0) path1.moveTo(sx, sy) else path1.lineTo(sx, sy)
    }
    p.stroke(path1, electronColor, 2.5, o)

    val cx = 75.0
    val r = 55.0
    p.stroke(p.circle(cx, cy, r), StageColors.nightMuted, 1.2, o)
    phasor(p, cx, cy, r, -(time % (2 * PI)) * 0 + (PI / 2), amberColor, opacity = o)
    // The current phasor is shorter than the voltage phasor (40 against 55) and is turned by phi
    // from it.
    phasor(p, cx, cy, 40.0, -(time % (2 * PI)) * 0 + (PI / 2) + phi, electronColor, opacity = o)
    p.text(title, cx, cy - r - 30.0, 26.0, 800, color = StageColors.nightInk, alpha = o)
    p.text("u", 168.0, 110.0, 15.0, 700, color = amberColor, alpha = o)
    p.text("i", 168.0, 260.0, 15.0, 700, color = electronColor, alpha = o)
    // Without a formula, the phase chip is centred at x 200. With one, it moves left to 110 and
    // the formula chip goes below it at (290, 380).
    p.chip(phaseLabel, if (formula == null) 200.0 else 110.0, 340.0, 190.0, electronColor, alpha = o)
    if (formula != null) p.chip(formula, 290.0, 380.0, 200.0, StageColors.lime, alpha = o)
  }

  private fun power(p: StagePainter, o: Double) {
    if (o <= 0.003) return
    val cy = 200.0
    axis(p, 30.0, 370.0, cy, o)

    val fill = p.path()
    fill.moveTo(30f, cy.toFloat())
    for (i in 0..120) {
      val s = i / 120.0
      val sx = (30 + 340 * s).toFloat()
      // The filled area is the product of the two sines drawn below, taken before their 70 and 50
      // scaling and multiplied by 80, and closed along the axis. With the PI / 3 shift the product
      // averages cos(PI / 3) / 2 = 0.25, so the area sits on average 20 px above the axis.
      val sy = (cy - sin(s * 4 * PI) * sin(s * 4 * PI - PI / 3) * 80).toFloat()
      fill.lineTo(sx, sy)
    }
    fill.lineTo(370f, cy.toFloat())
    fill.close()
    p.fill(fill, StageColors.alpha(StageColors.lime, 0.25), o)

    val path = p.path()
    for (i in 0..120) {
      val s = i / 120.0
      val sx = (30 + 340 * s).toFloat()
      val sy = (cy - sin(s * 4 * PI) * 70).toFloat()
      if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
    }
    p.stroke(path, amberColor, 2.5, 0.8 * o)
    val path1 = p.path()
    for (i in 0..120) {
      val s = i / 120.0
      val sx = (30 + 340 * s).toFloat()
      val sy = (cy - sin(s * 4 * PI - PI / 3) * 50).toFloat()
      if (i == 0) path1.moveTo(sx, sy) else path1.lineTo(sx, sy)
    }
    p.stroke(path1, electronColor, 2.5, 0.8 * o)
    p.text("p = u · i", 330.0, 112.0, 14.0, 700, color = StageColors.lime, alpha = o)
    p.chip("P = U · I · cos φ", 120.0, 330.0, 180.0, StageColors.lime, alpha = o)
    p.chip("Q pendelt", 290.0, 330.0, 120.0, StageColors.proton, alpha = o)
    p.chip("S fasst beide zusammen", 200.0, 375.0, 220.0, amberColor, alpha = o)
  }

  private fun threePhase(p: StagePainter, o: Double) {
    if (o <= 0.003) return
    val cy = 200.0
    axis(p, 160.0, 380.0, cy, o)
    for (i in 0..2) {
      // Each phase lags the previous one by 2π/3. The colour and the label are picked with the
      // same index i.
      val phi = 2 * PI * i / 3.0
      val c = phaseColors[i]
      val path = p.path()
      for (j in 0..120) {
        val s = j / 120.0
        val sx = (160 + 220 * s).toFloat()
        val sy = (cy - sin(s * 2 * PI * 1.5 - time - phi) * 70).toFloat()
        if (j == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
      }
      p.stroke(path, c, 2.5, o)
      p.text(phaseLabels[i], 175.0 + i * 30.0, 300.0, 13.0, 700, color = phaseColors[i], alpha = o)
    }

    p.stroke(p.circle(80.0, cy, 60.0), StageColors.nightMuted, 1.5, o)
    phasor(p, 80.0, cy, 55.0, -time, StageColors.lime, 4.0, o)
    p.text("Drehfeld", 80.0, 290.0, 13.0, color = StageColors.lime, alpha = o)
    p.chip("120° versetzt", 200.0, 360.0, 150.0, StageColors.lime, alpha = o)
  }

  private fun scope(p: StagePainter, o: Double) {
    if (o <= 0.003) return
    p.fill(p.rect(40.0, 90.0, 320.0, 200.0, 10.0), scopeFill, o)
    for (i in 0..10) {
      // Grid lines every 32 px across and every 25 px down divide the 320 × 200 screen into 10 × 8
      // boxes.
      val x = 40 + i * 32.0
      p.stroke(p.line(x, 90.0, x, 290.0), StageColors.lime, 0.6, 0.25 * o)
    }
    for (i in 0..8) {
      val y = 90 + i * 25.0
      p.stroke(p.line(40.0, y, 360.0, y), StageColors.lime, 0.6, 0.25 * o)
    }
    val cy = 190.0
    val amp = 65.0
    val path = p.path()
    for (i in 0..120) {
      val s = i / 120.0
      val sx = (40 + 320 * s).toFloat()
      // 2.5 periods over 320 px make one period 128 px, which is four 32 px boxes and matches T =
      // 4 · 5 ms. The amplitude 65 × 1.25 = 81.25 px is 3.25 boxes of 25 px, which matches û =
      // 3.25 · 100 V.
      val sy = (cy - sin(s * 2 * PI * 2.5) * (amp * 1.25)).toFloat()
      if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
    }
    p.stroke(path, StageColors.lime, 2.5, o)
    p.text("100 V je Kästchen", 115.0, 310.0, 12.0, color = StageColors.nightMuted, alpha = o)
    p.text("5 ms je Kästchen", 285.0, 310.0, 12.0, color = StageColors.nightMuted, alpha = o)
    p.mathChip("hat(u) = 3,25 · 100 unit(V) = 325 unit(V)", 200.0, 344.0, 350.0, StageColors.lime, alpha = o)
    p.mathChip("T = 4 · 5 unit(ms) = 20 unit(ms)", 200.0, 390.0, 350.0, StageColors.lime, alpha = o)
  }

  private fun distorted(p: StagePainter, o: Double) {
    if (o <= 0.003) return
    axis(p, 30.0, 370.0, 150.0, o)
    val path = p.path()
    for (i in 0..120) {
      val s = i / 120.0
      val sx = (30 + 340 * s).toFloat()
      var v = sin(s * 3 * 2 * PI)
      // There are three periods. (s · 3) % 1.0 % 0.5 is the position inside the current half-wave,
      // from 0 to 0.5. The first 0.22 of every half-wave is forced to zero, which cuts off each
      // half-wave's leading part.
      if ((s * 3) % 1.0 % 0.5 < 0.22) v = 0.0
      val sy = (150.0 - v * 60.0).toFloat()
      if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
    }
    p.stroke(path, amberColor, 2.5, o)
    p.text("Dimmer: Halbwellen angeschnitten", 200.0, 225.0, 12.0, color = amberColor, alpha = o)
    axis(p, 30.0, 370.0, 300.0, o)
    val path1 = p.path()
    for (i in 0..120) {
      val s = i / 120.0
      val sx = (30 + 340 * s).toFloat()
      // A spike sits where the position in the half-wave is within 0.05 of its middle, which is at
      // each crest. (s · 6) % 2 < 1 picks +1 in the first half of each period and −1 in the
      // second.
      val spike = abs((s * 3) % 0.5 - 0.25) < 0.05
      val sy = (300.0 - (if (spike) (if ((s * 6) % 2.0 < 1.0) 1.0 else -1.0) else 0.0) * 50.0).toFloat()
      if (i == 0) path1.moveTo(sx, sy) else path1.lineTo(sx, sy)
    }
    p.stroke(path1, electronColor, 2.5, o)
    p.text("Netzteil: kurze Stromspitzen", 200.0, 360.0, 12.0, color = electronColor, alpha = o)
    p.chip("Messen mit True RMS", 200.0, 390.0, 190.0, StageColors.lime, alpha = o)
  }

  private fun summary(p: StagePainter, o: Double) {
    if (o <= 0.003) return
    p.chip("f = 1 / T", 200.0, 110.0, 150.0, StageColors.lime, alpha = o)
    p.chip("U = û / √2", 200.0, 155.0, 150.0, amberColor, alpha = o)
    p.chip("P = U · I · cos φ", 200.0, 200.0, 190.0, electronColor, alpha = o)
  }

  /**
   * intro holds INTRO_SECONDS until the first draw overwrites it with the caller's value.
   */
  private const val INTRO_SECONDS = 1.0
  private var intro = INTRO_SECONDS
  private val phaseColors = intArrayOf(color(0xA0662E), color(0x8A95A8), color(0xC9CED6))
  private val phaseLabels = arrayOf("L1", "L2", "L3")
  private val phaseDiagram = ACPhaseDiagram()
  private val dash44 = floatArrayOf(4f, 4f)
  private val dash66 = floatArrayOf(6f, 6f)
  private val dash54 = floatArrayOf(5f, 4f)
  private val dash34 = floatArrayOf(3f, 4f)
  /**
   * There is one slot per whole degree, and alpha(degrees) fills each slot the first time it is
   * asked for.
   */
  private val alphaLabels = arrayOfNulls<String>(360)
  private val TICKS = doubleArrayOf(30.0, 200.0)
}
