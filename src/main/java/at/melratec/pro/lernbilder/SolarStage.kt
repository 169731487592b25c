/*
 * Animates a lesson on solar power as a sequence of scenes, from fusion in the sun through the
 * photon's path, the PV cell, the module, the inverter and the house's energy uses, to a summary.
 * Each call to draw first stores the progress, time and intro values in the object's fields. It
 * then calls one private function per scene, passing a weight from StagePainter.scene that each
 * function uses as its opacity. Every scene function returns early at weights of 0.003 or below,
 * so several scenes can overlap while the lesson moves between them. Looping motion inside the
 * scenes comes from the stored time.
 */
package at.melratec.pro.lernbilder

import at.melratec.pro.color
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * PV photovoltaic chain.
 *
 * Scene 0 – physics title
 * Scene 1 – fusion in the sun
 * Scene 2 – random-walk escape from the core
 * Scene 3 – free space, 8 min 20 s
 * Scene 4 – atmosphere + scattering
 * Scene 5 – arrival at the house
 * Scene 6 – PV cell + n/p layers + p-n junction
 * Scene 7 – module + cells in series
 * Scene 8 – inverter, MPP, DC → AC
 * Scene 9 – self-use priority
 * Scene 10 – battery storage
 * Scene 11 – grid feed-in
 * Scene 12 – EV charging from PV
 * Scene 13 – car unplugged
 * Scene 14 – car on the road, pure solar power
 * Scene 15 – summary formulas
 */
object SolarStage : StageDrawing {

    /**
     * Written by draw at the start of each frame and read by the scene helpers, so the helpers
     * only see current values when they are called from draw.
     */
    private var progress = 0.0
    private var time = 0.0

    private val sun = color(0xFFB238)
    private val panel = color(0x2E4C8C)
    private val roof = color(0x9A4D24)
    private val sunCore = color(0xFFE7A0)
    private val white = color(0xFFFFFF)
    private val wall = color(0x1B2B4D)
    private val nLayer = color(0x3A5FA8)
    private val pLayer = color(0x6B4FA8)
    private val ground = color(0x3A6E4A)
    private val venus = color(0xE8C27A)
    /**
     * Dash pattern for the p-n junction line in the cell scene.
     */
    private val dash65 = floatArrayOf(6f, 5f)

    /** Photon random-walk points in scene 2. */
    internal val walk: DoubleArray = run {
        // Holds 27 points as interleaved x,y pairs, so point k sits at indices 2k and 2k+1.
        val points = DoubleArray(54)
        val rnd = Seeded(23)
        var x = 150.0
        var y = 210.0
        points[0] = x
        points[1] = y
        for (step in 1 until 27) {
            // Each step moves the point by (next() - 0.5) * 40 on each axis, starting from the
            // centre of the scene 2 sun disc at (150, 210).
            x += (rnd.next() - 0.5) * 40.0
            y += (rnd.next() - 0.5) * 40.0
            points[step * 2] = x
            points[step * 2 + 1] = y
        }
        points
    }

    /**
     * These arrays run in parallel: index i gives the position, radius, label and colour of one
     * planet in the space scene.
     */
    private val planetX = doubleArrayOf(120.0, 190.0, 340.0)
    private val planetR = doubleArrayOf(4.0, 6.0, 9.0)
    private val planetNames = arrayOf("Merkur", "Venus", "Erde")
    private val planetColors =
        intArrayOf(StageColors.neutron, venus, StageColors.electron)

    /**
     * Each consumer x is both the end point of its flow in selfUse and the x of its label.
     */
    private val consumerX = doubleArrayOf(128.0, 205.0, 288.0)
    private val consumerNames = arrayOf("Licht", "Kühlschrank", "Wärmepumpe")

    /** Voltage labels for 0 to 12 cells in series, 0.6 V each. */
    internal val stringVolts: Array<String> = Array(13) { i ->
        "${(i * 0.6).posixFixed(1).replace(".", ",")} V"
    }

    private var intro = 1.0

    /**
     * Reads the progress field, so it only gives the current frame's weight after draw has stored
     * it.
     */
    private fun sceneValue(scene: Int): Double = StagePainter.scene(progress, scene)

    /**
     * draw writes shared object fields that the helpers then read, and the lock keeps a second
     * call from replacing them while a frame is being drawn.
     */
    @Synchronized
    override fun draw(
        p: StagePainter,
        stage: LessonStage,
        progress: Double,
        time: Double,
        intro: Double
    ) {
        this.progress = progress
        this.time = time
        this.intro = intro
        // The title's weight is also multiplied by the eased intro value, so it fades in at the
        // start of the lesson.
        val titleOp = sceneValue(0) * StageMath.ease(intro)
        title(p, titleOp)
        fusion(p, sceneValue(1))
        photonEscape(p, sceneValue(2))
        space(p, sceneValue(3))
        atmosphere(p, sceneValue(4))
        // House is shown on arrival and from self-use through the unplugged car.
        val houseOp = maxOf(
            sceneValue(5), sceneValue(9), sceneValue(10), sceneValue(11), sceneValue(12), sceneValue(13)
        )
        // The second argument brightens the window light during scenes 13 and 14, including the
        // drive scene, where the house itself is not shown.
        house(p, houseOp, maxOf(sceneValue(13), sceneValue(14)))
        suburb(p, sceneValue(5))
        cell(p, sceneValue(6))
        string(p, sceneValue(7))
        inverter(p, sceneValue(8))
        selfUse(p, sceneValue(9))
        battery(p, sceneValue(10))
        feedIn(p, sceneValue(11))
        car(p, sceneValue(12), sceneValue(13))
        driveOff(p, sceneValue(14))
        summary(p, sceneValue(15))
    }

    /**
     * The glow reaches 2.2 times the radius, and a core at 0.55 of the radius is drawn on top at
     * 80 % of the opacity.
     */
    private fun sunDisc(p: StagePainter, x: Double, y: Double, radius: Double, op: Double) {
        p.glow(x, y, radius * 2.2, sun, op)
        p.fill(p.circle(x, y, radius), sun, op)
        p.fill(p.circle(x, y, radius * 0.55), sunCore, 0.8 * op)
    }

    private fun photon(p: StagePainter, x: Double, y: Double, op: Double) {
        p.glow(x, y, 12.0, sunCore, op)
        p.fill(p.circle(x, y, 3.5), white, op)
    }

    /** House model: walls, solar roof, PV modules and evening window light. */
    private fun house(p: StagePainter, op: Double, twilight: Double) {
        if (op <= 0.003) return
        p.fill(p.rect(120.0, 210.0, 170.0, 120.0), wall, op)
        p.stroke(p.rect(120.0, 210.0, 170.0, 120.0), StageColors.nightMuted, 2.0, op)
        val roofPath = p.path()
        roofPath.moveTo(104f, 214f)
        roofPath.lineTo(205f, 140f)
        roofPath.lineTo(306f, 214f)
        roofPath.close()
        p.fill(roofPath, StageColors.alpha(roof, 0.9), op)
        // Draws 11 columns of 2 rows, 22 rectangles in all. The second row is shifted 6 right and
        // 14 down, and each odd column is raised by 1.
        repeat(11) { i ->
            repeat(2) { row ->
                p.fill(
                    p.rect(
                        140 + i * 12.0 + 6 * row,
                        186.0 + 14 * row - (i % 2),
                        10.0,
                        11.0,
                        1.0
                    ),
                    panel,
                    op
                )
            }
        }
        p.fill(p.rect(185.0, 280.0, 36.0, 50.0, 3.0), StageColors.nightRaised, op)
        p.fill(
            p.rect(240.0, 240.0, 34.0, 30.0, 3.0),
            StageColors.alpha(StageColors.amber, 0.4 + 0.4 * twilight),
            op
        )
        p.stroke(p.line(20.0, 330.0, 380.0, 330.0), StageColors.nightMuted, 2.0, op)
    }

    private fun title(p: StagePainter, op: Double) {
        if (op <= 0.003) return
        sunDisc(p, 70.0, 110.0, 36.0, op)
        // u cycles from 0 to 1 every 4 time units, moving the photon from the sun at (70, 110) to
        // (300, 250) over the roof.
        val u = (time * 0.25) % 1.0
        photon(p, 70.0 + 230.0 * u, 110.0 + 140.0 * u, op)
        house(p, op, 0.0)
    }

    private fun fusion(p: StagePainter, op: Double) {
        if (op <= 0.003) return
        sunDisc(p, 200.0, 200.0, 120.0, op)
        // Five proton pairs circle at radius 50, spaced 1.26 rad apart, which covers about one
        // full turn over the five pairs.
        repeat(5) { i ->
            val angle = time * 0.4 + i * 1.26
            // phase runs from 0 to 1. At phase 1 the separation 10 * (1 - phase) is 0 and the two
            // circles overlap, and a flash is added above 0.9.
            val phase = (sin(time * 1.5 + i) + 1.0) / 2.0
            val cx = 200.0 + cos(angle) * 50.0
            val cy = 200.0 + sin(angle) * 50.0
            val sep = 10.0 * (1.0 - phase)
            p.fill(p.circle(cx - sep, cy, 7.0), StageColors.proton, op)
            p.fill(p.circle(cx + sep, cy, 7.0), StageColors.proton, op)
            if (phase > 0.9) p.glow(cx, cy, 26.0, white, op)
        }
        p.chip("15 000 000 °C im Kern", 200.0, 375.0, 220.0, sun, op)
        p.chip("E = m · c²", 200.0, 340.0, 140.0, StageColors.amber, op)
    }

    private fun photonEscape(p: StagePainter, op: Double) {
        if (op <= 0.003) return
        sunDisc(p, 150.0, 210.0, 110.0, op * 0.9)
        p.stroke(p.polyline(walk), white, 1.2, op * 0.6)
        // Indices 52 and 53 hold the last walk point (k = 26), where the straight flight of the
        // photon starts.
        val endX = walk[52]
        val endY = walk[53]
        // Over each 1/0.35 time units the photon moves from the walk's end to (380, 120).
        val u = (time * 0.35) % 1.0
        photon(p, endX + (380.0 - endX) * u, endY + (120.0 - endY) * u, op)
        p.text("zehntausende Jahre im Zickzack", 150.0, 350.0, color = StageColors.nightInk, alpha = op)
        p.text("dann geradeaus, mit Lichtgeschwindigkeit", 260.0, 92.0, 12.0, color = StageColors.nightMuted, alpha = op)
    }

    private fun space(p: StagePainter, op: Double) {
        if (op <= 0.003) return
        sunDisc(p, 40.0, 200.0, 28.0, op)
        repeat(3) { i ->
            p.fill(p.circle(planetX[i], 200.0, planetR[i]), planetColors[i], op)
            p.text(planetNames[i], planetX[i], 222.0, 11.0, color = StageColors.nightMuted, alpha = op)
        }
        // Each pass takes 5 time units, from x 70 to 330 along the planets' line.
        val u = (time * 0.2) % 1.0
        photon(p, 70.0 + 260.0 * u, 200.0, op)
        p.chip("150 Mio. km in 8 min 20 s", 200.0, 300.0, 240.0, sun, op)
        p.chip("1 361 W/m² über der Atmosphäre", 200.0, 345.0, 280.0, StageColors.amber, op)
    }

    private fun atmosphere(p: StagePainter, op: Double) {
        if (op <= 0.003) return
        val shell = p.path()
        p.arc(shell, 200.0, 900.0, 640.0, 240.0, 300.0, false)
        p.stroke(shell, StageColors.alpha(StageColors.electron, 0.35), 60.0, op)
        p.stroke(shell, ground, 6.0, op)
        repeat(8) { i ->
            val offset = (i / 8.0 + time * 0.3) % 1.0
            val x = 80.0 + i * 32.0
            val y = 60.0 + offset * 220.0
            // Columns 0, 3 and 6 are scattered after 55 % of their fall. d runs from 0 to 0.45, so
            // the photon moves from (x, 181) to (x + 54, 154) at 60 % opacity, with a glow left at
            // the point of scattering.
            if (i % 3 == 0 && offset > 0.55) {
                val d = offset - 0.55
                photon(p, x + 120.0 * d, 181.0 - d * 60.0, op * 0.6)
                p.glow(x, 181.0, 10.0, StageColors.electron, op * 0.4)
            } else {
                photon(p, x, y, op)
            }
        }
        p.text("Blaues Licht wird gestreut", 200.0, 330.0, color = StageColors.electron, alpha = op)
        p.chip("am Boden rund 1000 W/m²", 200.0, 370.0, 230.0, sun, op)
    }

    private fun suburb(p: StagePainter, op: Double) {
        if (op <= 0.003) return
        val u = (time * 0.3) % 1.0
        // The photon enters from the upper right at (330, 40) and reaches the roof area at (200,
        // 190).
        photon(p, 330.0 - 130.0 * u, 40.0 + 150.0 * u, op)
        p.chip("22 Module · je 450 W · 10 kWp", 200.0, 375.0, 270.0, StageColors.lime, op)
    }

    private fun cell(p: StagePainter, op: Double) {
        if (op <= 0.003) return
        p.fill(p.rect(60.0, 150.0, 280.0, 60.0), nLayer, op)
        p.fill(p.rect(60.0, 210.0, 280.0, 90.0), pLayer, op)
        p.stroke(p.line(60.0, 210.0, 340.0, 210.0), StageColors.amber, 2.0, op, dash65)
        p.text("n-Schicht", 380.0, 180.0, 11.0, color = StageColors.nightMuted, anchor = Anchor.TRAILING, alpha = op)
        p.text("p-Schicht", 380.0, 260.0, 11.0, color = StageColors.nightMuted, anchor = Anchor.TRAILING, alpha = op)
        p.text("p-n-Übergang", 200.0, 222.0, 11.0, color = StageColors.amber, alpha = op)
        // Each cycle takes 2 time units. For the first 30 % the photon falls from y 80 to the
        // junction at y 220.
        val u = (time * 0.5) % 1.0
        if (u < 0.3) {
            photon(p, 200.0, 80.0 + u / 0.3 * 140.0, op)
        } else {
            // v rescales the remaining 70 % to the range 0 to 1. Over it, the electron moves
            // up-left to (180, 150) and the "+" hole moves down-right to (220, 290).
            val v = (u - 0.3) / 0.7
            p.electron(200.0 - 20.0 * v, 220.0 - 70.0 * v, op, 1.3)
            val hx = 200.0 + 20.0 * v
            val hy = 220.0 + 70.0 * v
            p.fill(p.circle(hx, hy, 7.0), StageColors.proton, op)
            p.text("+", hx, hy, 11.0, 800, white, alpha = op)
        }
        // The copper wire links the top of the n layer to the bottom of the p layer around the
        // left edge.
        p.stroke(
            p.line(60.0, 160.0, 30.0, 160.0, 30.0, 290.0, 60.0, 290.0),
            StageColors.copper,
            3.0,
            op
        )
        p.chip("Licht befreit Elektronen", 200.0, 360.0, 230.0, StageColors.electron, op)
    }

    private fun string(p: StagePainter, op: Double) {
        if (op <= 0.003) return
        // For non-negative time this is a value from 0 to 12, matching the 13 labels. For example,
        // time 2.5 gives 7.5, so 7 cells are lit and the chip reads "4,2 V".
        val litCount = ((time * 3.0) % 13.0).toInt()
        repeat(12) { i ->
            val x = 50.0 + (i % 6) * 52.0
            val y = 140.0 + (i / 6) * 70.0
            p.fill(p.rect(x, y, 44.0, 56.0, 3.0), panel, op)
            if (i < litCount) p.stroke(p.rect(x, y, 44.0, 56.0, 3.0), StageColors.lime, 2.0, op)
        }
        p.chip(stringVolts[litCount], 200.0, 310.0, 120.0, StageColors.lime, op)
        p.text("je Zelle 0,6 V · viele Zellen in Reihe", 200.0, 350.0, 12.0, color = StageColors.nightMuted, alpha = op)
        p.chip("20–23 % des Lichts werden Strom", 200.0, 385.0, 280.0, sun, op)
    }

    private fun inverter(p: StagePainter, op: Double) {
        if (op <= 0.003) return
        p.stroke(p.line(40.0, 200.0, 140.0, 200.0), StageColors.lime, 3.0, op)
        p.text("Gleichstrom", 90.0, 182.0, 12.0, color = StageColors.lime, alpha = op)
        p.fill(p.rect(150.0, 150.0, 100.0, 100.0, 14.0), StageColors.nightRaised, op)
        p.stroke(p.rect(150.0, 150.0, 100.0, 100.0, 14.0), StageColors.nightInk, 2.5, op)
        p.text("=", 180.0, 185.0, 26.0, 800, StageColors.lime, alpha = op)
        p.text("~", 220.0, 215.0, 30.0, 800, StageColors.amber, alpha = op)
        p.sine(260.0, 370.0, 200.0, 22.0, 2.0, -time * 3.0, StageColors.amber, 3.0, op)
        p.chip("230 V · 50 Hz", 315.0, 260.0, 130.0, StageColors.amber, op)
        p.chip("MPP-Tracking: immer die meiste Leistung", 200.0, 360.0, 320.0, StageColors.lime, op)
    }

    private fun flow(
        p: StagePainter,
        ax: Double,
        ay: Double,
        bx: Double,
        by: Double,
        count: Int,
        speed: Double,
        color: Int,
        op: Double
    ) {
        repeat(count) { i ->
            val u = ((i.toDouble() / count + time * speed) % 1.0 + 1.0) % 1.0
            p.glow(ax + (bx - ax) * u, ay + (by - ay) * u, 7.0, color, op)
        }
    }

    private fun selfUse(p: StagePainter, op: Double) {
        if (op <= 0.003) return
        repeat(3) { i ->
            val cx = consumerX[i]
            // All three streams start at the same point (205, 190) on the roof and end at their
            // consumer's x at y 300.
            flow(p, 205.0, 190.0, cx, 300.0, 4, 0.4, StageColors.lime, op)
            p.text(consumerNames[i], cx, 345.0, 11.0, color = StageColors.nightInk, alpha = op)
        }
        p.chip("Zuerst wird selbst verbraucht", 200.0, 385.0, 260.0, StageColors.lime, op)
    }

    private fun battery(p: StagePainter, op: Double) {
        if (op <= 0.003) return
        // phase runs from 0 to 1 and arc from 0 to π. The sun travels from x 60 to 340, is highest
        // (y 50) at phase 0.5, and its opacity runs from 0.3 to 1 with sin(arc).
        val phase = (sin(time * 0.5) + 1.0) / 2.0
        val arc = phase * PI
        sunDisc(p, 60.0 + 280.0 * phase, 90.0 - 40.0 * sin(arc), 16.0, op * (0.3 + 0.7 * sin(arc)))
        p.fill(p.rect(320.0, 250.0, 46.0, 76.0, 6.0), StageColors.nightRaised, op)
        p.stroke(p.rect(320.0, 250.0, 46.0, 76.0, 6.0), StageColors.nightInk, 2.0, op)
        // The charge bar grows upward from y 320, from 12.8 high when the sun is low to 57.6 high
        // at its peak.
        val fill = 64.0 * (0.2 + 0.7 * sin(arc))
        p.fill(p.rect(326.0, 320.0 - fill, 34.0, fill, 3.0), StageColors.lime, op)
        // When sin(arc) is above 0.5 the sun is high and dots move into the battery. Otherwise the
        // negative speed reverses them.
        flow(p, 290.0, 280.0, 320.0, 290.0, 3, if (sin(arc) > 0.5) 0.5 else -0.5, StageColors.lime, op)
        p.chip("mittags laden · abends entladen", 200.0, 385.0, 280.0, StageColors.lime, op)
    }

    private fun feedIn(p: StagePainter, op: Double) {
        if (op <= 0.003) return
        p.stroke(
            p.line(340.0, 330.0, 355.0, 200.0, 370.0, 330.0),
            StageColors.nightMuted,
            3.0,
            op
        )
        p.stroke(p.line(335.0, 220.0, 375.0, 220.0), StageColors.nightMuted, 3.0, op)
        // The half of each sine cycle where sin is positive counts as day. That choice sets the
        // flow direction, the dot colour and the chip text together.
        val day = sin(time * 0.5) > 0.0
        val speed = if (day) 0.4 else -0.4
        flow(
            p, 290.0, 240.0, 350.0, 222.0, 4, speed,
            if (day) StageColors.lime else StageColors.electron, op
        )
        p.fill(p.rect(300.0, 280.0, 30.0, 30.0, 4.0), StageColors.nightRaised, op)
        p.text("⇄", 315.0, 295.0, 16.0, color = StageColors.amber, alpha = op)
        p.chip(
            if (day) "Tag: Überschuss ins Netz" else "Nacht: Strom aus dem Netz",
            200.0,
            385.0,
            260.0,
            if (day) StageColors.lime else StageColors.electron,
            op
        )
    }

    private fun carShape(p: StagePainter, x: Double, op: Double) {
        // The cabin outline is added to the body's rectangle path, so one fill covers both.
        val path = p.rect(x, 292.0, 96.0, 26.0, 8.0)
        path.moveTo((x + 16).toFloat(), 292f)
        path.lineTo((x + 30).toFloat(), 274f)
        path.lineTo((x + 70).toFloat(), 274f)
        path.lineTo((x + 84).toFloat(), 292f)
        p.fill(path, StageColors.alpha(StageColors.electron, 0.85), op)
        p.fill(p.circle(x + 22, 320.0, 9.0), StageColors.night, op)
        p.stroke(p.circle(x + 22, 320.0, 9.0), StageColors.nightInk, 2.5, op)
        p.fill(p.circle(x + 74, 320.0, 9.0), StageColors.night, op)
        p.stroke(p.circle(x + 74, 320.0, 9.0), StageColors.nightInk, 2.5, op)
    }

    private fun car(p: StagePainter, charging: Double, unplugged: Double) {
        // The car is visible while either scene is active. The branch below follows whichever
        // weight is larger.
        val op = maxOf(charging, unplugged)
        if (op <= 0.003) return
        carShape(p, 300.0, op)
        p.fill(p.rect(296.0, 240.0, 16.0, 30.0, 3.0), StageColors.nightRaised, op)
        if (charging > unplugged) {
            p.stroke(
                p.line(304.0, 270.0, 304.0, 300.0, 318.0, 300.0),
                StageColors.nightInk,
                2.0,
                op
            )
            // The cable dots and the chip fade with the charging weight alone, not the combined
            // one.
            flow(p, 304.0, 270.0, 318.0, 300.0, 3, 0.6, StageColors.lime, charging)
            p.chip(
                "bis 11 kW · reicht für ~50 000 km/Jahr",
                200.0,
                385.0,
                320.0,
                StageColors.lime,
                charging
            )
        } else {
            p.chip("Stecker raus – Auto voll", 200.0, 385.0, 220.0, StageColors.amber, unplugged)
        }
    }

    private fun driveOff(p: StagePainter, op: Double) {
        if (op <= 0.003) return
        sunDisc(p, 320.0, 250.0, 30.0, op * 0.8)
        p.fill(p.rect(0.0, 330.0, 400.0, 6.0), StageColors.nightRaised, op)
        // x cycles from 40 to 400 every 9 time units. The body is drawn 50 to the left, and the
        // three speed lines trail behind it.
        val x = 40.0 + (time * 40.0) % 360.0
        carShape(p, x - 50.0, op)
        repeat(3) { i ->
            p.stroke(
                p.line(x - 70.0 - i * 14.0, 290.0 + i * 9.0, x - 58.0 - i * 14.0, 290.0 + i * 9.0),
                StageColors.nightMuted,
                2.0,
                op
            )
        }
        p.chip("mit Sonnenstrom unterwegs", 200.0, 385.0, 240.0, sun, op)
    }

    private fun summary(p: StagePainter, op: Double) {
        if (op <= 0.003) return
        // These chips repeat the key figures shown earlier in the fusion, module and cell scenes.
        p.chip("E = m · c²", 200.0, 110.0, 160.0, sun, op)
        p.chip("1 kWp ≈ 950 kWh pro Jahr", 200.0, 155.0, 240.0, StageColors.lime, op)
        p.chip("UZelle ≈ 0,6 V", 200.0, 200.0, 170.0, StageColors.electron, op)
    }
}
