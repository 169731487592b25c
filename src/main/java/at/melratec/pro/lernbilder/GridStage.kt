/*
 * Draws the earthing-systems lesson and the background grid of the circuit workbench.
 * GridStage.draw chooses an earthing mode from progress and draws the shared network (transformer,
 * house, conductors) at the strongest weight of the scenes that use it. It then calls one overlay
 * per scene index; each overlay returns early when its weight is near zero. The network's static
 * part goes through the painter's still-drawing calls keyed by mode and opacity, while electrons
 * and fault dots are recomputed from time on every call. The grid is an extension lambda on
 * WorkbenchGrid, which exposes only view size, viewport and two painter primitives.
 */
package at.melratec.pro.lernbilder

import android.graphics.Path
import at.melratec.pro.color
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** The earthing-systems lesson drawing. */
internal val gridStage: StageDrawing = GridStage

/** What the workbench grid reads: the view size in pixels, the viewport and the painter's primitives. */
class WorkbenchGrid(
    private val painter: StagePainter,
    val width: Double,
    val height: Double,
    val zoom: Double,
    val viewportX: Double,
    val viewportY: Double,
) {
    /**
     * Both members forward straight to the painter, so the grid lambda reaches nothing else of it.
     */
    fun line(x0: Double, y0: Double, x1: Double, y1: Double): Path = painter.line(x0, y0, x1, y1)
    fun stroke(path: Path, color: Int, width: Double) = painter.stroke(path, color, width)
}

/** Grid behind the circuit canvas, spaced with the viewport's zoom and shifted with its pan. */
val workbenchGrid: WorkbenchGrid.() -> Unit = grid@{
    // Below zoom 0.4 the minor lines would be closer than 10 pixels (25 × 0.4), so no grid is
    // drawn.
    if (zoom < 0.4) return@grid
    val minor = 25.0 * zoom
    val major = 125.0 * zoom
    // Kotlin's mod with a positive divisor returns a value in [0, minor), so the first line falls
    // inside the view whichever way it is panned. For example, viewportX 130 at zoom 1 gives
    // (−130).mod(25) = 20.
    val ox = ((-viewportX / zoom).mod(minor))
    val oy = ((-viewportY / zoom).mod(minor))
    // Minor lines fade in from zoom 0.4 and reach alpha 0.32 at zoom 0.8. Zoom 0.6 gives 0.5 ×
    // 0.32 = 0.16.
    val minorColor = StageColors.alpha(StageColors.nightInk, ((zoom - 0.4) / 0.4).coerceIn(0.0, 1.0) * 0.32)
    var x = ox
    while (x < width) { stroke(line(x, 0.0, x, height), minorColor, 1.0); x += minor }
    var y = oy
    while (y < height) { stroke(line(0.0, y, width, y), minorColor, 1.0); y += minor }
    // Major lines strengthen with zoom, reaching alpha 0.95 at zoom 1. They are drawn after the
    // minor pass, so they lie on top.
    val majorColor = StageColors.alpha(StageColors.nightInk, 0.6 + zoom * 0.35)
    // The pan taken modulo the major spacing falls on a minor line, so major lines start there, on
    // every fifth minor line.
    x = (-viewportX / zoom).mod(major)
    while (x < width) { stroke(line(x, 0.0, x, height), majorColor, 1.4); x += major }
    y = (-viewportY / zoom).mod(major)
    while (y < height) { stroke(line(0.0, y, width, y), majorColor, 1.4); y += major }
}

internal object GridStage : StageDrawing {
    private val brown = color(0xA0662E)
    private val black = color(0x5A6070)
    private val grey = color(0xB8BEC8)
    private val blue = color(0x4A8BF0)
    private val green = color(0x3FB04F)
    private val yellow = color(0xF2D23C)
    private val housing = StageColors.alpha(color(0x8A9BB5), 0.85)

    private val coreRing = color(0x8A9BB5)
    /**
     * Rows for L1, L2, L3, N and PE. Row 3 carries N or PEN and row 4 PE, depending on the
     * earthing mode; overlays reuse these rows so their labels line up with the conductors.
     */
    private val phaseHeights = doubleArrayOf(118.0, 142.0, 166.0, 192.0, 218.0)
    private val phaseColors = intArrayOf(brown, black, grey)
    /**
     * Bar widths of the three earth-symbol strokes, widest at the top.
     */
    private val earthWidths = doubleArrayOf(22.0, 14.0, 6.0)

    private val dash99 = floatArrayOf(9f, 9f)
    private val dash46 = floatArrayOf(4f, 6f)
    private val dash1010 = floatArrayOf(10f, 10f)

    /**
     * Roof as x,y pairs with its apex at (300, 66), over the house wall starting at y 110.
     */
    private val roof = doubleArrayOf(232.0, 110.0, 300.0, 66.0, 368.0, 110.0)
    private val gridNames = arrayOf("L1", "L2", "L3", "N")

    private val codeTitles = arrayOf("T", "I", "N", "S · C")
    private val codeDetails = arrayOf(
        "direkt geerdet", "isoliert / hohe Impedanz",
        "Körper am Erdpunkt", "getrennt · kombiniert",
    )
    private val codeColors = intArrayOf(
        StageColors.amber, StageColors.nightMuted,
        StageColors.lime, StageColors.electron,
    )
    private val coreNames = arrayOf(
        "L1 · braun", "L2 · schwarz", "L3 · grau", "N · blau", "PE · grün-gelb",
    )
    private val coreColors = intArrayOf(brown, black, grey, blue, green)
    private val coreOutline = StageColors.alpha(StageColors.nightInk, 0.6)
    private val whoTitles = arrayOf("TN", "TT", "IT")
    private val whoDetails = arrayOf("Abschaltbedingung", "meist RCD", "Überwachung + Schutz")
    private val whoColors = intArrayOf(
        StageColors.lime, StageColors.electron, StageColors.amber,
    )
    /**
     * Fault loop as x,y pairs: along L1 to the fault at (305, 236), over to the PE row at 218, up
     * to the N row at 192, back to the star point (52, 200) and closed at the start.
     */
    private val tnLoop = doubleArrayOf(
        80.0, 118.0, 300.0, 118.0, 305.0, 236.0, 323.0, 218.0, 258.0, 218.0,
        258.0, 192.0, 80.0, 192.0, 52.0, 200.0, 80.0, 118.0,
    )
    /**
     * Earth path as x,y pairs: from the housing bottom (323, 280) down into the ground, across to
     * the transformer side, and up to the star point (52, 200).
     */
    private val ttPath = doubleArrayOf(
        323.0, 280.0, 323.0, 360.0, 200.0, 380.0, 52.0, 330.0, 52.0, 200.0,
    )

    // Key under which the static network drawing is kept.
    private val networkSite = Any()

    /**
     * Scratch output for along. tnFault and ttFault both fill it, so each reads it right after the
     * call.
     */
    private val point = DoubleArray(2)

    override fun draw(
        p: StagePainter,
        stage: LessonStage,
        progress: Double,
        time: Double,
        intro: Double,
    ) {
        // Network opacity is the strongest of the weights of scenes 0, 1, 4–10 and 12. It
        // therefore stays up while the lesson moves among those scenes and drops toward zero for
        // scenes 2, 3, 11, 13 and 14.
        val networkVisible = max(
            max(
                sceneAt(progress, 0),
                max(sceneAt(progress, 1), sceneAt(progress, 4)),
            ),
            max(
                max(sceneAt(progress, 5), max(sceneAt(progress, 6), sceneAt(progress, 7))),
                max(
                    max(sceneAt(progress, 8), max(sceneAt(progress, 9), sceneAt(progress, 10))),
                    sceneAt(progress, 12),
                ),
            ),
        )
        // The mode changes halfway between scene indices. Progress 6.0 falls in 5.5..8.5 and draws
        // TN-C-S; from 11.5 on it is IT.
        val earthing = when {
            progress < 3.5 -> Earthing.STAR
            progress < 4.5 -> Earthing.TNC
            progress < 5.5 -> Earthing.TNS
            progress < 8.5 -> Earthing.TNCS
            progress < 11.5 -> Earthing.TT
            else -> Earthing.IT
        }
        // The intro easing scales only the network. The overlays follow in scene order and so
        // paint over it.
        network(p, progress, time, networkVisible * StageMath.ease(intro), earthing)
        localGrid(p, sceneAt(progress, 1))
        code(p, sceneAt(progress, 2))
        colours(p, sceneAt(progress, 3))
        tnc(p, sceneAt(progress, 4))
        tns(p, sceneAt(progress, 5))
        tncs(p, sceneAt(progress, 6))
        tnFault(p, time, sceneAt(progress, 7))
        penBreak(p, time, sceneAt(progress, 8))
        tt(p, sceneAt(progress, 9))
        ttFault(p, time, sceneAt(progress, 10))
        rcd(p, time, sceneAt(progress, 11))
        it(p, time, sceneAt(progress, 12))
        who(p, sceneAt(progress, 13))
        summary(p, sceneAt(progress, 14))
    }

    private fun sceneAt(s: Double, index: Int): Double = StagePainter.scene(s, index)

    private fun conductor(
        p: StagePainter, y: Double, x0: Double, x1: Double,
        color: Int, pen: Boolean = false, opacity: Double,
    ) {
        // A PEN conductor ignores color. It is a 5-unit green line with yellow dashes on top, plus
        // a blue 10-unit piece ending at x1.
        if (pen) {
            // PEN: green-yellow line with a blue end marker.
            p.stroke(p.line(x0, y, x1, y), green, 5.0, opacity)
            p.stroke(p.line(x0, y, x1, y), yellow, 5.0, opacity, dash99)
            p.stroke(p.line(x1 - 10.0, y, x1, y), blue, 6.0, opacity)
            return
        }
        // Green becomes green with yellow dashes; any other colour is a plain 4-unit line.
        if (color == green) {
            p.stroke(p.line(x0, y, x1, y), green, 4.0, opacity)
            p.stroke(p.line(x0, y, x1, y), yellow, 4.0, opacity, dash99)
            return
        }
        p.stroke(p.line(x0, y, x1, y), color, 4.0, opacity)
    }

    private fun earth(
        p: StagePainter, x: Double, y: Double, label: String? = null, opacity: Double,
    ) {
        // The stem ends at y, where the first bar sits, and the next bars follow 6 units apart.
        // The symbol thus spans y − 26 to y + 12, with the label 30 below y.
        p.stroke(p.line(x, y - 26.0, x, y), StageColors.nightInk, 2.5, opacity)
        for (i in 0..2) {
            val half = earthWidths[i] / 2.0
            val yi = y + i * 6.0
            p.stroke(p.line(x - half, yi, x + half, yi), StageColors.nightInk, 2.5, opacity)
        }
        if (label != null) {
            p.text(label, x, y + 30.0, 12.0, color = StageColors.nightMuted, alpha = opacity)
        }
    }

    /**
     * Phase lines fan from the star point (52, 200) to x 80 at the L1–L3 heights. When earthed,
     * the star point is wired down to 288, exactly where the earth symbol drawn at 314 starts its
     * 26-unit stem.
     */
    private fun transformer(p: StagePainter, opacity: Double, earthed: Boolean) {
        p.fill(p.rect(26.0, 96.0, 76.0, 150.0, 10.0), StageColors.nightRaised, opacity)
        p.stroke(p.rect(26.0, 96.0, 76.0, 150.0, 10.0), StageColors.nightMuted, 2.0, opacity)
        for (i in 0..2) {
            p.stroke(p.line(52.0, 200.0, 80.0, phaseHeights[i]), phaseColors[i], 3.0, opacity)
        }
        p.fill(p.circle(52.0, 200.0, 5.0), StageColors.nightInk, opacity)
        if (earthed) {
            p.stroke(p.line(52.0, 200.0, 52.0, 288.0), StageColors.nightInk, 2.5, opacity)
            earth(p, 52.0, 314.0, "RB", opacity)
        }
        p.text("Trafo", 64.0, 84.0, 12.0, color = StageColors.nightMuted, alpha = opacity)
    }

    private fun house(p: StagePainter, opacity: Double) {
        p.stroke(p.polyline(roof), StageColors.nightMuted, 2.5, opacity)
        p.stroke(p.rect(240.0, 110.0, 120.0, 200.0, 4.0), StageColors.nightMuted, 2.5, opacity)
        // The housing spans x 300–346 and y 230–280. PE leads end on its top edge at (323, 230),
        // and the TT/IT earth lead leaves its bottom edge at y 280.
        p.fill(p.rect(300.0, 230.0, 46.0, 50.0, 6.0), housing, opacity)
        p.text("Gerät", 323.0, 296.0, 11.0, color = StageColors.nightMuted, alpha = opacity)
    }

    private fun network(
        p: StagePainter, progress: Double, time: Double, opacity: Double, mode: Earthing,
    ) {
        if (opacity <= 0.003) return
        // Static parts are drawn between stillStart and stillFinish, keyed by earthing mode and opacity.
        val start = p.stillStart(networkSite, mode.ordinal * 2.0 + opacity)
        // STILL_DONE skips the static drawing entirely. STILL_DIRECT draws it but leaves nothing to close, so
        // stillFinish runs only for other values. The finally block still closes the drawing if a
        // draw call throws.
        if (start != StagePainter.STILL_DONE) {
            try {
                // IT is the only mode that leaves the transformer star point unearthed.
                transformer(p, opacity, mode != Earthing.IT)
                house(p, opacity)
                for (i in 0..2) conductor(p, phaseHeights[i], 80.0, 300.0, phaseColors[i], opacity = opacity)
                // STAR, TT and IT draw a plain blue N, and TN-C runs a PEN to the housing. TN-S
                // runs separate N and PE. TN-C-S runs the PEN to x 258, marks the split with an
                // amber dot, then continues as blue N plus PE, earthed at that point.
                when (mode) {
                    Earthing.STAR, Earthing.TT, Earthing.IT -> {
                        p.stroke(p.line(52.0, 200.0, 80.0, phaseHeights[3]), blue, 3.0, opacity)
                        conductor(p, phaseHeights[3], 80.0, 300.0, blue, opacity = opacity)
                    }
                    Earthing.TNC -> {
                        p.stroke(p.line(52.0, 200.0, 80.0, phaseHeights[3]), green, 3.0, opacity)
                        conductor(p, phaseHeights[3], 80.0, 323.0, green, true, opacity)
                        p.stroke(p.line(323.0, phaseHeights[3], 323.0, 230.0), green, 4.0, opacity)
                    }
                    Earthing.TNS -> {
                        p.stroke(p.line(52.0, 200.0, 80.0, phaseHeights[3]), blue, 3.0, opacity)
                        p.stroke(p.line(52.0, 200.0, 80.0, phaseHeights[4]), green, 3.0, opacity)
                        conductor(p, phaseHeights[3], 80.0, 300.0, blue, opacity = opacity)
                        conductor(p, phaseHeights[4], 80.0, 323.0, green, opacity = opacity)
                        p.stroke(p.line(323.0, phaseHeights[4], 323.0, 230.0), green, 4.0, opacity)
                    }
                    Earthing.TNCS -> {
                        p.stroke(p.line(52.0, 200.0, 80.0, phaseHeights[3]), green, 3.0, opacity)
                        conductor(p, phaseHeights[3], 80.0, 258.0, green, true, opacity)
                        p.fill(p.circle(258.0, phaseHeights[3], 6.0), StageColors.amber, opacity)
                        conductor(p, phaseHeights[3], 258.0, 300.0, blue, opacity = opacity)
                        p.stroke(p.line(258.0, phaseHeights[3], 258.0, phaseHeights[4]), green, 4.0, opacity)
                        conductor(p, phaseHeights[4], 258.0, 323.0, green, opacity = opacity)
                        p.stroke(p.line(323.0, phaseHeights[4], 323.0, 230.0), green, 4.0, opacity)
                        p.stroke(p.line(258.0, phaseHeights[4], 258.0, 334.0), StageColors.nightInk, 2.0, opacity)
                        earth(p, 258.0, 350.0, "Anlagenerder", opacity)
                    }
                }
                // TT and IT earth the housing locally rather than through a protective conductor
                // from the transformer.
                if (mode == Earthing.TT || mode == Earthing.IT) {
                    p.stroke(p.line(323.0, 280.0, 323.0, 334.0), green, 4.0, opacity)
                    earth(p, 323.0, 345.0, "RA", opacity)
                }
            } finally {
                if (start != StagePainter.STILL_DIRECT) p.stillFinish(start)
            }
        }
        // Electrons run only in scenes 0 and 1, scaled by the network opacity.
        val energised = (sceneAt(progress, 0) + sceneAt(progress, 1)) * opacity
        if (energised > 0.01) {
            for (i in 0..7) {
                // Eight electrons are spaced 1/8 of the 220-unit run apart and drift 0.12 run per
                // time unit. L1 carriers move from x 80 toward 300 and N carriers the opposite
                // way. At time 0, i 4 gives f 0.5, so both sit at x 190.
                val f = (i / 8.0 + 0.12 * time) % 1.0
                val d = 220.0 * f
                p.electron(80.0 + d, phaseHeights[0], energised)
                p.electron(300.0 - d, phaseHeights[3], energised)
            }
        }
    }

    /** Interpolated polyline point, written into the reused buffer. */
    private fun along(path: DoubleArray, fraction: Double, out: DoubleArray) {
        // The fraction is spread over count − 1 segments, and seg is capped so fraction 1 ends the
        // last segment. For tnLoop's 9 points, 0.5 gives segment 4, local 0 → (258, 218), and 1.0
        // gives segment 7, local 1 → (80, 118). The path needs at least two points.
        val count = path.size / 2
        val scaled = fraction * (count - 1)
        val seg = min(count - 2, scaled.toInt())
        val local = scaled - seg
        val index = seg * 2
        val x0 = path[index]; val y0 = path[index + 1]
        val x1 = path[index + 2]; val y1 = path[index + 3]
        out[0] = x0 + (x1 - x0) * local
        out[1] = y0 + (y1 - y0) * local
    }

    private fun localGrid(p: StagePainter, opacity: Double) {
        if (opacity <= 0.003) return
        for (i in 0..3) {
            p.text(
                gridNames[i], 108.0, phaseHeights[i] - 9.0, 11.0,
                color = StageColors.nightInk, anchor = Anchor.LEADING, alpha = opacity,
            )
        }
        p.text("Sternpunkt", 52.0, 222.0, 11.0, color = StageColors.nightMuted, alpha = opacity)
        p.chip(
            "400 V zwischen zwei Außenleitern", 200.0, 365.0, 290.0,
            StageColors.amber, opacity,
        )
        p.chip(
            "230 V zwischen Außenleiter und N", 200.0, 403.0, 290.0,
            StageColors.lime, opacity,
        )
    }

    private fun code(p: StagePainter, opacity: Double) {
        if (opacity <= 0.003) return
        for (i in 0..3) {
            // Lays the four tiles in two columns and two rows: i % 2 picks the column and i / 2
            // the row, so i 3 lands at (240, 250).
            val x = 60.0 + (i % 2) * 180.0
            val y = 120.0 + (i / 2) * 130.0
            p.fill(p.rect(x, y, 100.0, 100.0, 16.0), StageColors.alpha(codeColors[i], 0.14), opacity)
            p.stroke(p.rect(x, y, 100.0, 100.0, 16.0), codeColors[i], 1.5, opacity)
            p.text(
                codeTitles[i], x + 50.0, y + 44.0, 34.0, color = codeColors[i],
                weight = 800, alpha = opacity,
            )
            p.text(
                codeDetails[i], x + 50.0, y + 84.0, 11.0,
                color = StageColors.nightInk, alpha = opacity,
            )
        }
        p.text("1. Buchstabe: Versorgung · 2. Buchstabe: Körper", 200.0, 380.0, 12.0,
            color = StageColors.nightMuted, alpha = opacity)
    }

    private fun colours(p: StagePainter, opacity: Double) {
        if (opacity <= 0.003) return
        p.stroke(p.circle(200.0, 210.0, 112.0), StageColors.nightMuted, 3.0, opacity)
        for (i in 0..4) {
            // Five cores sit at 72° steps on a 58-unit ring, starting straight up (−π/2). Their
            // labels go on a flatter 150 by 140 ellipse outside the 112 circle.
            val angle = -PI / 2 + i * 2 * PI / 5
            val cx = 200.0 + cos(angle) * 58.0
            val cy = 210.0 + sin(angle) * 58.0
            p.fill(p.circle(cx, cy, 26.0), coreColors[i], opacity)
            // PE (index 4) gets an 8-wide yellow dashed ring at radius 20 over its green fill. The
            // ring covers radius 16 to 24, inside the 26 outline.
            if (i == 4) p.stroke(p.circle(cx, cy, 20.0), yellow, 8.0, opacity, dash1010)
            p.stroke(p.circle(cx, cy, 26.0), coreOutline, 1.5, opacity)
            p.text(
                coreNames[i], 200.0 + cos(angle) * 150.0, 210.0 + sin(angle) * 140.0, 12.0,
                color = StageColors.nightInk, alpha = opacity,
            )
        }
        p.text("Beispielkennzeichnung · Farben allein genügen nicht", 200.0, 390.0, 12.0,
            color = StageColors.nightMuted, alpha = opacity)
    }

    private fun tnc(p: StagePainter, opacity: Double) {
        if (opacity <= 0.003) return
        // The label sits under row 3, where the network draws the PEN while scene 4 selects TN-C.
        p.text("PEN", 170.0, phaseHeights[3] + 18.0, 12.0, color = yellow, alpha = opacity)
        p.chip("PEN: zwei Funktionen", 200.0, 385.0, 260.0, StageColors.lime, opacity)
    }

    private fun tns(p: StagePainter, opacity: Double) {
        if (opacity <= 0.003) return
        p.text("N", 170.0, phaseHeights[3] - 9.0, 12.0, color = blue, alpha = opacity)
        p.text(
            "PE · Schutzfunktion", 170.0, phaseHeights[4] + 18.0, 12.0,
            color = green, alpha = opacity,
        )
        p.chip("S wie separat", 200.0, 385.0, 160.0, StageColors.lime, opacity)
    }

    private fun tncs(p: StagePainter, opacity: Double) {
        if (opacity <= 0.003) return
        p.text(
            "PEN → N + PE", 258.0, 90.0, 12.0,
            color = StageColors.amber, alpha = opacity,
        )
        p.chip("N und PE nie wieder verbinden", 200.0, 400.0, 260.0, StageColors.proton, opacity)
    }

    private fun tnFault(p: StagePainter, time: Double, opacity: Double) {
        if (opacity <= 0.003) return
        // The breaker counts as tripped for the last 1.6 of every 4 time units. Until then the
        // fault loop and moving dots are shown; once tripped, the fault glow drops to 0.2 and the
        // LS outline turns lime.
        val active = (time % 4.0) > 2.4
        p.glow(
            305.0, 236.0, 22.0, StageColors.proton,
            opacity * if (active) 0.2 else 0.9 + 0.1 * sin(20.0 * time),
        )
        if (!active) {
            p.stroke(p.polyline(tnLoop), StageColors.proton, 2.0, opacity * 0.5)
            for (k in 0..13) {
                // Fourteen dots are spaced 1/14 of the loop apart and advance 0.6 loop per time
                // unit.
                along(tnLoop, (k / 14.0 + 0.6 * time) % 1.0, point)
                p.glow(point[0], point[1], 6.0, StageColors.proton, opacity)
            }
        }
        p.fill(p.rect(196.0, phaseHeights[0] - 12.0, 28.0, 24.0, 4.0), StageColors.nightRaised, opacity)
        p.stroke(
            p.rect(196.0, phaseHeights[0] - 12.0, 28.0, 24.0, 4.0),
            if (active) StageColors.lime else StageColors.amber, 2.0, opacity,
        )
        p.text("LS", 210.0, phaseHeights[0] - 22.0, 11.0, color = StageColors.amber, alpha = opacity)
        p.chip(
            if (active) "Beispiel: LS schaltet ab" else "Fehlerstrom im Beispiel",
            200.0, 395.0, 260.0,
            if (active) StageColors.lime else StageColors.proton,
            opacity,
        )
    }

    private fun penBreak(p: StagePainter, time: Double, opacity: Double) {
        if (opacity <= 0.003) return
        // A 26-unit patch in the background colour covers the PEN row to show the break. The glow
        // at x 163 is centred on that gap.
        p.fill(p.rect(150.0, phaseHeights[3] - 8.0, 26.0, 16.0), StageColors.night, opacity)
        p.glow(
            163.0, phaseHeights[3], 18.0, StageColors.amber,
            opacity * (0.6 + 0.4 * sin(15.0 * time)),
        )
        // A larger, slowly pulsing glow sits at the housing's centre (323, 255).
        p.glow(323.0, 255.0, 46.0, StageColors.proton, opacity * (0.55 + 0.25 * sin(3.0 * time)))
        p.text("PEN gerissen", 163.0, phaseHeights[3] + 26.0, 12.0,
            color = StageColors.amber, alpha = opacity)
        p.chip("Gefährliche Gehäusepotentiale", 200.0, 395.0, 310.0, StageColors.proton, opacity)
    }

    private fun tt(p: StagePainter, opacity: Double) {
        if (opacity <= 0.003) return
        p.text("kein Schutzleiter vom Trafo", 190.0, 240.0, 12.0,
            color = StageColors.nightMuted, alpha = opacity)
        p.text("Betriebserder", 52.0, 372.0, 11.0, color = StageColors.nightMuted, alpha = opacity)
        p.text("Anlagenerder", 323.0, 392.0, 11.0, color = StageColors.nightMuted, alpha = opacity)
    }

    private fun ttFault(p: StagePainter, time: Double, opacity: Double) {
        if (opacity <= 0.003) return
        p.glow(305.0, 236.0, 22.0, StageColors.proton, opacity)
        p.stroke(p.polyline(ttPath), StageColors.proton, 1.5, opacity * 0.4, dash46)
        for (i in 0..3) {
            // Four dots sit a quarter of the path apart and move at 0.08 path per time unit, much
            // slower than the TN loop.
            along(ttPath, (i / 4.0 + 0.08 * time) % 1.0, point)
            p.glow(point[0], point[1], 7.0, StageColors.proton, opacity)
        }
        p.glow(323.0, 255.0, 40.0, StageColors.proton, opacity * 0.5)
        p.chip("Erdpfad beeinflusst Fehlerstrom", 200.0, 400.0, 320.0, StageColors.proton, opacity)
    }

    private fun rcd(p: StagePainter, time: Double, opacity: Double) {
        if (opacity <= 0.003) return
        // The differential current is shown for the second half of every 6-unit cycle.
        val active = (time % 6.0) > 3.0
        p.stroke(p.circle(200.0, 200.0, 90.0), coreRing, 22.0, opacity)
        p.stroke(p.line(170.0, 60.0, 170.0, 340.0), brown, 6.0, opacity)
        p.stroke(p.line(230.0, 60.0, 230.0, 340.0), blue, 6.0, opacity)
        p.text("L hin", 170.0, 48.0, 12.0, color = brown, alpha = opacity)
        p.text("N zurück", 230.0, 48.0, 12.0, color = blue, alpha = opacity)
        // Field markers on L and N; the N side shrinks while a differential current is shown.
        val flow = time * 2.0
        for (side in 0..1) {
            val x = if (side == 0) 170.0 else 230.0
            val outward = if (side == 0) 1.0 else -1.0
            // While active, N markers shrink to 55 % (36 → 19.8 units) and fade by the same
            // factor, while L markers stay full. The outward sign only flips stroke direction, not
            // length.
            val strength = if (side == 0 || !active) 1.0 else 0.55
            for (k in 0..2) {
                // Markers sit 50 apart at 150, 200 and 250, each bobbing ±4 with a phase offset of
                // k so they ripple.
                val y = 150.0 + k * 50.0 + 4.0 * sin(k + flow)
                val half = 18.0 * outward * strength
                p.stroke(p.line(x - half, y, x + half, y), StageColors.lime, 2.0, opacity * strength)
            }
        }
        p.stroke(p.rect(324.0, 180.0, 40.0, 40.0, 6.0),
            if (active) StageColors.proton else StageColors.nightMuted, 2.5, opacity)
        p.text("Messwicklung", 344.0, 236.0, 11.0, color = StageColors.nightMuted, alpha = opacity)
        p.chip(
            if (active) "Differenzstrom kann FI auslösen" else "hin = zurück: Felder heben sich auf",
            200.0, 375.0, 310.0,
            if (active) StageColors.proton else StageColors.lime, opacity,
        )
        p.text("RCD ersetzt keinen Basisschutz", 200.0, 408.0, 12.0,
            color = StageColors.nightMuted, alpha = opacity)
    }

    private fun it(p: StagePainter, time: Double, opacity: Double) {
        if (opacity <= 0.003) return
        p.text("Stromquelle: isoliert", 105.0, 250.0, 11.0, color = StageColors.amber, alpha = opacity)
        p.text("oder hohe Impedanz", 105.0, 266.0, 11.0, color = StageColors.amber, alpha = opacity)
        // The monitor lamp is lit while sin(5·time) is positive, half of each 2π/5 period.
        val light = sin(5.0 * time) > 0.0
        p.fill(p.rect(150.0, 280.0, 90.0, 44.0, 8.0), StageColors.nightRaised, opacity)
        p.stroke(p.rect(150.0, 280.0, 90.0, 44.0, 8.0), StageColors.amber, 2.0, opacity)
        p.glow(170.0, 302.0, 12.0, StageColors.amber, opacity * if (light) 1.0 else 0.2)
        p.text("Wächter", 210.0, 302.0, 12.0, color = StageColors.nightInk, alpha = opacity)
        p.glow(305.0, 236.0, 16.0, StageColors.amber, opacity * 0.6)
        p.chip("1. Fehler: melden und beheben", 200.0, 395.0, 300.0, StageColors.amber, opacity)
    }

    private fun who(p: StagePainter, opacity: Double) {
        if (opacity <= 0.003) return
        for (i in 0..2) {
            // Rows sit 70 apart at 110, 180 and 250, each 54 tall, leaving 16-unit gaps.
            val y = 110.0 + i * 70.0
            p.fill(p.rect(70.0, y, 260.0, 54.0, 14.0), StageColors.alpha(whoColors[i], 0.12), opacity)
            p.stroke(p.rect(70.0, y, 260.0, 54.0, 14.0), whoColors[i], 1.5, opacity)
            p.text(whoTitles[i], 120.0, y + 27.0, 18.0, color = whoColors[i],
                weight = 800, alpha = opacity)
            p.text(whoDetails[i], 245.0, y + 27.0, 12.0,
                color = StageColors.nightInk, alpha = opacity)
        }
        p.text("Österreich: TAEV + örtliche Regeln", 200.0, 340.0, 12.0,
            color = StageColors.nightMuted, alpha = opacity)
        p.text("Anlagennorm: OVE E 8101", 200.0, 360.0, 12.0,
            color = StageColors.nightMuted, alpha = opacity)
    }

    private fun summary(p: StagePainter, opacity: Double) {
        if (opacity <= 0.003) return
        p.chip("TN: Abschaltbedingungen prüfen", 200.0, 110.0, 330.0, StageColors.lime, opacity)
        p.chip("TT: meist RCD-Fehlerschutz", 200.0, 175.0, 330.0, StageColors.electron, opacity)
        p.chip("IT: Fehler melden und beheben", 200.0, 240.0, 330.0, StageColors.amber, opacity)
        p.text(
            "Das Kürzel allein beweist keine Sicherheit.", 200.0, 310.0, 13.0,
            color = StageColors.nightMuted, alpha = opacity,
        )
    }

    private enum class Earthing { STAR, TNC, TNS, TNCS, TT, IT }
}
