/*
 * Draws the twelve scenes of the three-phase motor lesson onto a StagePainter, each faded by its
 * own opacity derived from the overall progress. draw stores the frame's progress and time in
 * object fields, then calls every scene method in a fixed order. Each scene returns at once when
 * its opacity is at most 0.003, so only scenes with a visible share paint. Animated angles come
 * from drawTime, and vector values come from MotorLesson helpers that all write into one shared
 * two-element buffer, which is why the whole frame runs under the object's lock. Label strings
 * that depend on MotorLesson numbers are built once, when the object is initialized.
 */
package at.melratec.pro.lernbilder

import at.melratec.pro.color
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Drehstrommotoren renderer. Twelve scenes: the rotating field of three
 * windings, poles, the cage, rotor and slip, the load, the torque curve,
 * frequency drive, the synchronous rotor, the capacitor motor and the summary.
 */
object MotorStage : StageDrawing {

    /** Draw state, written under the object's lock. */
    private var drawProgress = 0.0
    /**
     * Animation time of the current frame; scenes scale it by 0.7 or 0.8 and pass the result to
     * cos and sin as an angle in radians.
     */
    private var drawTime = 0.0
    private var intro = 1.0
    /**
     * Scratch vector [x, y] filled by MotorLesson.windingField, rotatingField and auxiliaryField
     * and read right after each call; every fill overwrites the previous vector, so each read must
     * come before the next fill.
     */
    private val field = DoubleArray(2)

    /**
     * Indexed by winding number 0 to 2, so the dots, vector and label of one winding share a
     * color.
     */
    private val colors = intArrayOf(StageColors.copper, StageColors.electron, StageColors.lime)
    private val white = color(0xFFFFFF)
    private val currentLabels = arrayOf("I1", "I2", "I3")
    private val base = MotorLesson()
    /**
     * Synchronous-speed labels for one and two pole pairs, built from MotorLesson with its other
     * defaults; toInt drops any fraction. The poles scene picks entry 0 or 1 by its set index.
     */
    internal val poleSpeeds = listOf(1, 2).map { "${MotorLesson(polePairs = it).synchronousSpeed.toInt()} unit(min)^(-1)" }
    /**
     * Slip fractions for the two load bars; loadTitles, loadSpeeds and loadSlipTexts follow the
     * same index order.
     */
    private val loadSlips = doubleArrayOf(0.02, 0.06)
    private val loadTitles = arrayOf("leichte Last", "höhere Last")
    internal val loadSpeeds = loadSlips.map { "${MotorLesson(slip = it).rotorSpeed.toInt()} unit(min)^(-1)" }
    /**
     * Percent label with toInt truncation: 0.02 times 100 gives 2, shown as s = 2 %.
     */
    internal val loadSlipTexts = loadSlips.map { "s = ${(it * 100).toInt()} unit(%)" }
    /**
     * Torque curve as flat x,y pairs for polyline: seven points, the first at (40, 210) and the
     * last at (360, 300).
     */
    private val characteristic = doubleArrayOf(
        40.0, 210.0, 85.0, 235.0, 130.0, 220.0, 205.0, 170.0,
        260.0, 120.0, 325.0, 235.0, 360.0, 300.0
    )
    /**
     * Four points copied from the curve (its first, second, fifth and sixth points); point i sits
     * at indices 2i and 2i + 1 and matches markerTitles[i].
     */
    private val markers = doubleArrayOf(40.0, 210.0, 85.0, 235.0, 260.0, 120.0, 325.0, 235.0)
    private val markerTitles = arrayOf("Anzug", "Sattel", "Kipp", "Nenn")
    /**
     * Centers of the three drive boxes; with a box width of 106 the gaps between them run from 128
     * to 147 and from 253 to 272.
     */
    private val driveX = doubleArrayOf(75.0, 200.0, 325.0)
    private val driveTitles = arrayOf("~ → =", "=", "= → 3~")
    private val driveSubtitles = arrayOf("Gleichrichter", "Zwischenkreis", "Wechselrichter")

    /** Both ends of a winding axis. */
    private val SIGNS = doubleArrayOf(-1.0, 1.0)

    /**
     * Opacity of the given scene at the stored progress, so draw must set drawProgress before any
     * scene reads it.
     */
    private fun sceneValue(index: Int) =
        StagePainter.scene(drawProgress, index)

    override fun draw(
        p: StagePainter,
        stage: LessonStage,
        progress: Double,
        time: Double,
        intro: Double
    ) {
        // The lock keeps a concurrent draw from overwriting the stored progress, the time or the
        // shared field buffer while a frame is painting.
        synchronized(this) {
            drawProgress = progress
            drawTime = time
            this.intro = intro
            // Scenes 0 and 1 both show the rotating field: scene 0 fades in with the eased intro,
            // and maxOf takes the larger of the two opacities, so the field stays at least as
            // visible as either scene alone.
            rotatingField(p, maxOf(sceneValue(0) * StageMath.ease(intro), sceneValue(1)))
            poles(p, sceneValue(2))
            cage(p, sceneValue(3))
            // Scenes 4, 5 and 9 reuse rotor: 4 adds the current marks on the bars, 5 shows the
            // slip values, 9 shows the synchronous pole-wheel rotor.
            rotor(p, sceneValue(4), rotorOnly = false, currents = true)
            rotor(p, sceneValue(5), rotorOnly = false, currents = false)
            load(p, sceneValue(6))
            starting(p, sceneValue(7))
            drive(p, sceneValue(8))
            rotor(p, sceneValue(9), rotorOnly = true, currents = false)
            capacitorMotor(p, sceneValue(10))
            summary(p, sceneValue(11))
        }
    }

    /**
     * Draws three winding axes with their pulsating field vectors and, on top, the amber sum
     * vector from MotorLesson.rotatingField, all for the same time value.
     */
    private fun rotatingField(p: StagePainter, opacity: Double) {
        // Paints nothing once the scene is effectively invisible; every scene starts with this
        // same cutoff.
        if (opacity <= 0.003) return
        // Same 0.7 scaling as rotor, so the field turns at the same rate in both scenes.
        val t = drawTime * 0.7
        p.stroke(p.circle(200.0, 210.0, 105.0), StageColors.nightMuted, 12.0, opacity * 0.5)
        repeat(3) { i ->
            val axis = MotorLesson.WINDING_ANGLES[i]
            MotorLesson.windingField(i, t, out = field)
            // Marks both ends of the winding axis at plus and minus 100 px from the center; the
            // sine term is subtracted from 210, the same angle convention as the other scenes.
            SIGNS.forEach { direction ->
                val distance = 100.0 * direction
                p.fill(
                    p.circle(
                        200 + cos(axis) * distance,
                        210 - sin(axis) * distance,
                        12.0
                    ),
                    colors[i],
                    opacity * 0.7
                )
            }
            // Reads this winding's vector right after windingField filled the buffer, before the
            // next pass overwrites it; both components are scaled by 55 px.
            lessonVector(p, 200.0, 210.0, field[0] * 55.0, field[1] * 55.0, colors[i], opacity)
            p.text(currentLabels[i], 85.0 + i * 115.0, 85.0, color = colors[i], alpha = opacity)
        }
        // Reuses the buffer for the combined field, after all three winding vectors are drawn.
        MotorLesson.rotatingField(t, out = field)
        lessonVector(
            p,
            200.0,
            210.0,
            field[0] * 55.0,
            field[1] * 55.0,
            StageColors.amber,
            opacity
        )
        p.text(
            "Ein Polpaar · ein umlaufender Feldvektor",
            200.0,
            350.0,
            size = 13.0,
            alpha = opacity
        )
        p.chip("Bgesamt = 1,5 · BStrang,max", 200.0, 390.0, 315.0, StageColors.amber, opacity)
    }

    /**
     * Compares one and two pole pairs side by side, each with a rotating ring of poles and its
     * speed label.
     */
    private fun poles(p: StagePainter, opacity: Double) {
        if (opacity <= 0.003) return
        // Set 0 draws one pole pair at x = 105, set 1 draws two pairs at x = 295.
        repeat(2) { set ->
            val cx = if (set == 0) 105.0 else 295.0
            val pairs = set + 1
            // Dividing by pairs makes the two-pair ring turn at half the angular speed, in line
            // with n_D = 60 · f / p.
            val t = drawTime * 0.8 / pairs
            p.stroke(p.circle(cx, 205.0, 62.0), StageColors.nightMuted, 8.0, opacity)
            repeat(pairs * 2) { i ->
                val place = i * PI / pairs + t
                val north = i % 2 == 0
                p.fill(
                    p.circle(cx + cos(place) * 45, 205 - sin(place) * 45, 13.0),
                    if (north) StageColors.proton else StageColors.electron,
                    opacity
                )
                p.text(
                    if (north) "N" else "S",
                    cx + cos(place) * 45,
                    205 - sin(place) * 45,
                    11.0,
                    color = white,
                    alpha = opacity
                )
            }
            p.mathText(
                expression = "p = $pairs",
                x = cx,
                y = 105.0,
                size = 20.0,
                alpha = opacity
            )
            p.mathText(
                expression = poleSpeeds[set],
                x = cx,
                y = 305.0,
                size = 21.0,
                color = StageColors.amber,
                alpha = opacity
            )
        }
        p.text("Bei 50 Hz", 200.0, 350.0, 14.0, alpha = opacity)
        p.mathChip("n_D = 60 · f / p", 200.0, 390.0, 285.0, StageColors.amber, opacity)
    }

    /**
     * Static squirrel-cage picture with two end rings, ten bars and the shaft.
     */
    private fun cage(p: StagePainter, opacity: Double) {
        if (opacity <= 0.003) return
        p.stroke(
            p.ellipse(95.0, 127.0, 210.0, 56.0),
            StageColors.copper,
            width = 9.0,
            opacity = opacity
        )
        p.stroke(
            p.ellipse(95.0, 252.0, 210.0, 56.0),
            StageColors.copper,
            width = 9.0,
            opacity = opacity
        )
        // Ten bars placed on an ellipse with half-axes 105 and 28, half the 210 by 56 ring size;
        // each bar runs from 155 to 280 plus its offset, that is from 127 + 28 to 252 + 28.
        repeat(10) { i ->
            val angle = PI * 2 * i / 10
            val x = 200 + cos(angle) * 105
            val y = sin(angle) * 28
            // Bars with a positive sine are drawn at full strength and the others at 0.45, which
            // separates the front of the cage from its back.
            p.stroke(
                p.line(x, 155 + y, x, 280 + y),
                StageColors.copper,
                width = 5.0,
                opacity = opacity * if (sin(angle) > 0) 1.0 else 0.45
            )
        }
        p.stroke(
            p.line(200.0, 100.0, 200.0, 335.0),
            StageColors.nightMuted,
            width = 9.0,
            opacity = opacity
        )
        p.text(
            "Kurzschlussring",
            200.0,
            100.0,
            color = StageColors.copper,
            alpha = opacity
        )
        p.text("Leiterstäbe", 335.0, 215.0, 12.0, color = StageColors.copper, alpha = opacity)
        p.text("Käfigläufer · keine Bürsten", 200.0, 355.0, 16.0, alpha = opacity)
        p.chip(
            "Stator: Blechpaket + Wicklungen",
            200.0,
            390.0,
            350.0,
            StageColors.electron,
            opacity
        )
    }

    /**
     * Shared by three scenes; rotorOnly selects the pole-wheel rotor with zero slip, and currents
     * adds marks on the cage bars.
     */
    private fun rotor(p: StagePainter, opacity: Double, rotorOnly: Boolean, currents: Boolean) {
        if (opacity <= 0.003) return
        val t = drawTime * 0.7
        // Asynchronous scenes use 5 % slip, so the rotor angle is 0.95 · t and falls behind the
        // field by 0.05 · t; at t = 10 the field is at 10 rad and the rotor at 9.5 rad. The
        // synchronous scene uses no slip and a fixed lag of PI / 6, so the gap stays at 30°.
        val slip = if (rotorOnly) 0.0 else 0.05
        val rotor = (1 - slip) * t - if (rotorOnly) PI / 6 else 0.0
        p.stroke(p.circle(200.0, 210.0, 100.0), StageColors.nightMuted, 12.0, opacity)
        p.fill(p.circle(200.0, 210.0, 65.0), StageColors.nightRaised, opacity)
        p.stroke(p.circle(200.0, 210.0, 65.0), StageColors.copper, 3.0, opacity)
        if (rotorOnly) {
            repeat(2) { i ->
                val distance = if (i == 0) 35.0 else -35.0
                val x = 200 + cos(rotor) * distance
                val y = 210 - sin(rotor) * distance
                p.fill(p.circle(x, y, 23.0), if (i == 0) StageColors.proton else StageColors.electron, opacity)
                p.text(
                    if (i == 0) "N" else "S",
                    x,
                    y,
                    20.0,
                    color = white,
                    alpha = opacity
                )
            }
        } else {
            // Twelve bars spaced 30° apart that turn with the rotor angle.
            repeat(12) { i ->
                val angle = rotor + PI * 2 * i / 12
                val x = 200 + cos(angle) * 56
                val y = 210 - sin(angle) * 56
                p.fill(p.circle(x, y, 5.0), StageColors.copper, opacity)
                if (currents) {
                    // The cosine of the bar's angle to the field picks the mark: a dot where it is
                    // zero or positive, a cross where it is negative, and alpha fades to zero
                    // where the bar stands 90° from the field.
                    val visible = cos(angle - t)
                    p.text(
                        if (visible >= 0) "·" else "×",
                        x,
                        y,
                        13.0,
                        color = StageColors.night,
                        alpha = kotlin.math.abs(visible) * opacity
                    )
                }
            }
        }
        // The long amber phasor follows the field angle t and the shorter one the rotor angle, so
        // the gap between them shows either the growing slip or the fixed load angle.
        p.phasor(200.0, 210.0, 90.0, t, StageColors.amber, opacity = opacity)
        p.phasor(200.0, 210.0, 48.0, rotor, StageColors.electron, opacity = opacity)
        p.text("Drehfeld", 85.0, 100.0, color = StageColors.amber, alpha = opacity)
        p.text("Läufer", 310.0, 100.0, color = StageColors.electron, alpha = opacity)
        p.text(
            if (rotorOnly) {
                "Synchron · gleiche Drehzahl · fester Lastwinkel"
            } else {
                "Asynchron · ein Polpaar · 3000 → 2850 min⁻¹"
            },
            200.0,
            345.0,
            13.0,
            alpha = opacity
        )
        // rotorOnly is tested first, so the synchronous scene shows s = 0 whatever currents holds.
        when {
            rotorOnly -> p.mathChip("s = 0", 200.0, 390.0, 180.0, StageColors.amber, opacity)
            currents -> p.chip(
                "Induktion → Käfigstrom → Drehmoment",
                200.0,
                390.0,
                370.0,
                StageColors.amber,
                opacity
            )
            else -> {
                p.mathChip("s = 5 unit(%)", 105.0, 390.0, 170.0, StageColors.amber, opacity)
                p.mathChip("f_2 = 2,5 unit(Hz)", 295.0, 390.0, 175.0, StageColors.amber, opacity)
            }
        }
    }

    /**
     * Two bars compare the rotor speed at the two slips in loadSlips.
     */
    private fun load(p: StagePainter, opacity: Double) {
        if (opacity <= 0.003) return
        p.text("50 Hz · zwei Polpaare", 200.0, 80.0, 15.0, alpha = opacity)
        p.mathText(
            "n_D = 1500 unit(min)^(-1)",
            200.0,
            112.0,
            19.0,
            alpha = opacity
        )
        repeat(2) { i ->
            val y = if (i == 0) 170.0 else 255.0
            val slip = loadSlips[i]
            // Bar length is the rotor speed for this slip as a share of the default model's
            // synchronous speed, scaled to the 260 px track drawn behind it.
            val width = MotorLesson(slip = slip).rotorSpeed / base.synchronousSpeed * 260.0
            // Faint full-length track first, then the speed bar over it.
            p.fill(p.rect(65.0, y, 260.0, 24.0, 5.0), StageColors.nightMuted, opacity * 0.25)
            p.fill(p.rect(65.0, y, width, 24.0, 5.0), StageColors.electron, opacity)
            p.text(loadTitles[i], 70.0, y - 23, 15.0, anchor = Anchor.LEADING, alpha = opacity)
            p.mathText(
                loadSpeeds[i],
                320.0,
                y - 23,
                17.0,
                anchor = Anchor.TRAILING,
                alpha = opacity
            )
            p.mathText(
                loadSlipTexts[i],
                200.0,
                y + 43,
                15.0,
                color = StageColors.amber,
                alpha = opacity
            )
        }
        p.chip(
            "Stabiler Betriebsbereich unter dem Kippmoment",
            200.0,
            390.0,
            385.0,
            StageColors.lime,
            opacity
        )
    }

    /**
     * Plots the qualitative torque curve with four labelled points.
     */
    private fun starting(p: StagePainter, opacity: Double) {
        if (opacity <= 0.003) return
        axis(p, 40.0, 360.0, 300.0, opacity)
        p.stroke(
            p.polyline(characteristic),
            StageColors.copper,
            width = 3.0,
            opacity = opacity
        )
        // Only pairs 0 to 3 are read, one for each entry of markerTitles.
        repeat(4) { i ->
            val x = markers[i * 2]
            val y = markers[i * 2 + 1]
            p.fill(p.circle(x, y, 4.0), StageColors.amber, opacity)
            p.text(
                markerTitles[i],
                x,
                y - 25,
                12.0,
                color = StageColors.amber,
                alpha = opacity
            )
        }
        p.text("M · qualitativ", 90.0, 90.0, 14.0, alpha = opacity)
        p.text("0", 40.0, 320.0, 12.0, alpha = opacity)
        p.text("nD", 360.0, 320.0, 12.0, alpha = opacity)
        p.text("Start", 80.0, 355.0, 15.0, alpha = opacity)
        p.mathText(
            "n = 0",
            190.0,
            355.0,
            18.0,
            alpha = opacity
        )
        p.mathText(
            "s = 1",
            300.0,
            355.0,
            18.0,
            alpha = opacity
        )
        p.chip(
            "Anlaufstrom typabhängig · keine Bemessung",
            200.0,
            390.0,
            375.0,
            StageColors.amber,
            opacity
        )
    }

    /**
     * Frequency-converter chain of three boxes followed by the speeds at 25 Hz and 50 Hz.
     */
    private fun drive(p: StagePainter, opacity: Double) {
        if (opacity <= 0.003) return
        // Three boxes 106 px wide, each centered on its driveX value, with the title inside and
        // the subtitle below.
        repeat(3) { i ->
            val x = driveX[i]
            p.stroke(
                p.rect(x - 53.0, 140.0, 106.0, 65.0, 8.0),
                StageColors.electron,
                width = 2.0,
                opacity = opacity
            )
            p.text(
                driveTitles[i],
                x,
                172.0,
                22.0,
                color = StageColors.amber,
                alpha = opacity
            )
            p.text(
                driveSubtitles[i],
                x,
                230.0,
                11.0,
                alpha = opacity
            )
        }
        // Arrows 19 px long fill the gaps between the boxes: from 75 + 53 = 128 to 147 = 200 − 53,
        // and from 253 to 272.
        lessonVector(p, 128.0, 172.0, 19.0, 0.0, StageColors.copper, opacity)
        lessonVector(p, 253.0, 172.0, 19.0, 0.0, StageColors.copper, opacity)
        p.text(
            "p = 2",
            200.0,
            285.0,
            color = StageColors.nightInk,
            alpha = opacity
        )
        p.text("25 Hz →", 80.0, 320.0, 17.0, color = StageColors.lime, alpha = opacity)
        p.mathText(
            "n_D = 750 unit(min)^(-1)",
            260.0,
            320.0,
            19.0,
            color = StageColors.lime,
            alpha = opacity
        )
        p.text(
            "50 Hz →",
            80.0,
            355.0,
            17.0,
            color = StageColors.lime,
            alpha = opacity
        )
        p.mathText(
            "n_D = 1500 unit(min)^(-1)",
            260.0,
            355.0,
            19.0,
            color = StageColors.lime,
            alpha = opacity
        )
        p.text(
            "Frequenz und Spannung innerhalb der Antriebsgrenzen",
            200.0,
            390.0,
            11.0,
            alpha = opacity
        )
    }

    /**
     * The left circle shows the alternating field of a single winding, the right one the field
     * with the auxiliary winding added.
     */
    private fun capacitorMotor(p: StagePainter, opacity: Double) {
        if (opacity <= 0.003) return
        // Mode 0 draws the main winding alone, mode 1 adds the auxiliary winding.
        repeat(2) { mode ->
            val capacitor = mode == 1
            val cx = if (capacitor) 295.0 else 105.0
            p.stroke(
                p.circle(cx, 210.0, 65.0),
                StageColors.nightMuted,
                width = 3.0,
                opacity = opacity
            )
            // An amplitude of 0.0 leaves only the main winding's field, while 1.0 adds an
            // auxiliary field shifted by PI / 2; the result lands in the shared buffer that the
            // lessonVector call below reads.
            MotorLesson.auxiliaryField(
                drawTime * 0.8,
                if (capacitor) 1.0 else 0.0,
                PI / 2,
                field
            )
            lessonVector(
                p,
                cx,
                210.0,
                field[0] * 55.0,
                field[1] * 55.0,
                if (capacitor) StageColors.amber else StageColors.electron,
                opacity
            )
            p.text(
                if (capacitor) "mit Hilfswicklung" else "nur Hauptwicklung",
                cx,
                100.0,
                13.0,
                alpha = opacity
            )
            p.text(
                if (capacitor) "Drehfeld" else "Wechselfeld",
                cx,
                310.0,
                16.0,
                color = if (capacitor) StageColors.amber else StageColors.electron,
                alpha = opacity
            )
        }
        p.text(
            "Idealer Vergleich: gleich stark, räumlich/zeitlich 90°",
            200.0,
            355.0,
            11.0,
            alpha = opacity
        )
        p.chip(
            "Realer Motor: meist elliptisches Drehfeld",
            200.0,
            390.0,
            370.0,
            StageColors.amber,
            opacity
        )
    }

    /**
     * Static formulas only; nothing in this scene depends on time.
     */
    private fun summary(p: StagePainter, opacity: Double) {
        if (opacity <= 0.003) return
        p.chip("nD = 60 f / p", 200.0, 125.0, 230.0, StageColors.amber, opacity)
        p.chip("s = (nD − n) / nD", 200.0, 205.0, 270.0, StageColors.electron, opacity)
        p.text(
            "Asynchron: Schlupf",
            200.0,
            270.0,
            16.0,
            alpha = opacity
        )
        p.text(
            "Synchron",
            100.0,
            320.0,
            16.0,
            alpha = opacity
        )
        p.mathChip("s = 0", 260.0, 320.0, 170.0, StageColors.lime, opacity)
    }

    /**
     * True because the scenes render formulas through mathText and mathChip.
     */
    override val needsFormulas: Boolean
        get() = true
}
