/*
 * Draws one lesson stage as six cross-fading scenes, about reading circuit schematics or about
 * measurement quality, onto a StagePainter. draw turns the overall progress into a per-scene
 * visibility through StagePainter.scene and paints each visible scene with the painter's opacity
 * scaled by that value. The private Drawing class wraps a FoundationStageDrawing, holds the small
 * shape helpers and dispatches by scene index in schematic or measurement. Labels such as
 * currents, deviations and limits are taken from DCFoundationLessonModel,
 * SchematicReadingLessonModel and MeasurementQualityLessonModel, so they follow those models'
 * results rather than fixed numbers.
 */
@file:JvmName("ReadingQualityStageKt")

package at.melratec.pro.lernbilder

import android.graphics.Path

object ReadingQualityStage : StageDrawing {
    /**
     * Alternating lengths 3 and 5, passed as the dash argument for the faint dotted gap between
     * the two halves of a named net in schematic scene 3.
     */
    private val dotted = floatArrayOf(3.0f, 5.0f)

    /**
     * Set to true because both scene sets draw formulas through mathChip or mathText.
     */
    override val needsFormulas: Boolean = true

    /**
     * Scenes 0 to 5 are painted in index order on every call. Only LessonStage.SCHEMATIC_READING
     * goes to schematic; every other stage value falls through to measurement.
     */
    override fun draw(p: StagePainter, stage: LessonStage, progress: Double, time: Double, intro: Double) {
        // A fresh Drawing is built on each call, so no drawing state carries over between frames.
        val d = Drawing(FoundationStageDrawing(p))
        for (index in 0 until 6) {
            val local = StagePainter.scene(progress, index)
            // Scenes whose visibility is 0.003 or below are skipped entirely, so faded-out scenes
            // cost nothing.
            if (local > 0.003) {
                val opacity = p.opacity
                // Multiplies rather than replaces, so an outer fade is kept: an incoming opacity
                // of 0.8 and a local value of 0.5 paint at 0.4.
                p.opacity = local * opacity
                try {
                    if (stage == LessonStage.SCHEMATIC_READING) d.schematic(index) else d.measurement(index)
                } finally {
                    // Restored in finally so that a failing scene cannot leave the reduced opacity
                    // on the painter for later scenes or the caller.
                    p.opacity = opacity
                }
            }
        }
    }

    /**
     * One named connection in schematic scene 3: the two endpoint labels, the shared vertical
     * position and the colour for wires and text.
     */
    private data class Net(
        val start: String,
        val end: String,
        val y: Double,
        val color: Int,
    )

    /**
     * Per-frame helper that owns the shape primitives and the scene layouts; every coordinate is
     * an absolute stage position.
     */
    private class Drawing(val d: FoundationStageDrawing) {
        val p: StagePainter get() = d.p

        /**
         * Formats through stageNumber with three decimals unless a caller asks for fewer.
         */
        fun number(value: Double, digits: Int = 3): String = stageNumber(value, digits, false)

        fun title(text: String) {
            p.text(text, 200.0, 43.0, 22.0)
        }

        fun math(text: String, y: Double, color: Int = StageColors.lime) {
            p.mathChip(text, 200.0, y, 350.0, color, 1.0)
        }

        fun wire(xy: DoubleArray, color: Int = StageColors.copper) {
            p.stroke(p.polyline(xy), color, 3.0)
        }

        fun node(x: Double, y: Double, color: Int = StageColors.copper) {
            p.fill(p.circle(x, y, 5.0), color)
        }

        /**
         * Battery symbol: a filled circle of radius 20 that covers the wire behind it, with +
         * drawn 8 above and − 9 below the centre.
         */
        fun source(x: Double, y: Double) {
            p.fill(p.circle(x, y, 20.0), StageColors.night)
            p.stroke(p.circle(x, y, 20.0), StageColors.amber, 2.5)
            p.text("+", x, y - 8.0, 16.0, color = StageColors.amber)
            p.text("−", x, y + 9.0, 16.0, color = StageColors.amber)
        }

        /**
         * A 22 by 48 upright box centred on (x, y). It is filled before it is stroked, so it hides
         * the wire drawn underneath; the wire must be drawn first.
         */
        fun resistor(x: Double, y: Double) {
            p.fill(p.rect(x - 11.0, y - 24.0, 22.0, 48.0, 2.0), StageColors.night)
            p.stroke(p.rect(x - 11.0, y - 24.0, 22.0, 48.0, 2.0), StageColors.nightInk, 2.5)
        }

        fun schematic(index: Int) {
            when (index) {
                0 -> {
                    title("Den geschlossenen Weg verfolgen")
                    // Repeating the first point at the end closes the rectangle, giving one loop
                    // through source and resistor.
                    wire(doubleArrayOf(70.0, 130.0, 320.0, 130.0, 320.0, 300.0, 70.0, 300.0, 70.0, 130.0))
                    source(70.0, 215.0)
                    resistor(320.0, 215.0)
                    p.text("12 V", 115.0, 215.0, 18.0, color = StageColors.amber)
                    p.text("1 kΩ", 278.0, 215.0, 18.0, anchor = Anchor.TRAILING)
                    d.arrow(145.0, 130.0, 215.0, 130.0, StageColors.lime)
                    d.arrow(245.0, 300.0, 175.0, 300.0, StageColors.lime)
                    node(200.0, 130.0); node(200.0, 300.0)
                    p.text("X", 200.0, 101.0, 18.0, color = StageColors.copper)
                    p.text("Y", 200.0, 330.0, 18.0, color = StageColors.copper)
                    // The label is drawn only when the model returns a current. 12 V over 1 000 Ω
                    // gives 0.012 A, shown as 12 mA after multiplying by 1 000 with no decimals.
                    DCFoundationLessonModel.current(12.0, 1_000.0)?.let {
                        math("I = (12 unit(V))/(1 unit(kΩ)) = ${number(it * 1_000, 0)} unit(mA)", 387.0)
                    }
                }
                1, 2 -> {
                    // Scene 1 uses the junction example and scene 2 the crossing; the title, wires
                    // and colours below follow the model's answer for A and C, not the index.
                    val example = if (index == 1) {
                        SchematicReadingLessonModel.Example.JUNCTION
                    } else {
                        SchematicReadingLessonModel.Example.CROSSING
                    }
                    val connected = SchematicReadingLessonModel(example).isConnected("A", "C")
                    title(if (connected) "Ein Punkt verbindet vier Wege" else "Die Brücke hält die Wege getrennt")
                    wire(doubleArrayOf(60.0, 220.0, 340.0, 220.0))
                    if (connected) {
                        wire(doubleArrayOf(200.0, 100.0, 200.0, 340.0))
                        node(200.0, 220.0)
                    } else {
                        // Bridge: a curve bulging right from y 205 to y 235. It is first stroked
                        // 10 wide in the background colour to cut a gap in the horizontal wire,
                        // then 3 wide in the electron colour on top.
                        val bridge = p.path()
                        bridge.moveTo(200.0f, 205.0f)
                        bridge.cubicTo(226.0f, 205.0f, 226.0f, 235.0f, 200.0f, 235.0f)
                        p.stroke(bridge, StageColors.night, 10.0)
                        p.stroke(bridge, StageColors.electron, 3.0)
                        wire(doubleArrayOf(200.0, 100.0, 200.0, 205.0), StageColors.electron)
                        wire(doubleArrayOf(200.0, 235.0, 200.0, 340.0), StageColors.electron)
                    }
                    // When A and C are not connected, C and D switch to the electron colour so the
                    // two separate paths are told apart.
                    listOf(Triple("A", 35.0, 220.0), Triple("B", 365.0, 220.0), Triple("C", 200.0, 77.0), Triple("D", 200.0, 362.0))
                        .forEach { (label, x, y) ->
                            p.text(label, x, y, 20.0, color = if (connected || label == "A" || label == "B") StageColors.copper else StageColors.electron)
                        }
                    if (connected) p.text("A, B, C und D: ein gemeinsamer Knoten", 200.0, 399.0, 16.0)
                    else {
                        p.text("A ↔ B", 105.0, 399.0, 18.0, color = StageColors.copper)
                        p.text("C ↔ D", 295.0, 399.0, 18.0, color = StageColors.electron)
                    }
                }
                3 -> {
                    // Both rows of this scene query one model, so every label and verdict comes
                    // from the same named-net example.
                    val model = SchematicReadingLessonModel(SchematicReadingLessonModel.Example.NAMED_NETS)
                    title("Gleicher Name, gleiche Verbindung")
                    listOf(Net("A", "B", 155.0, StageColors.copper), Net("C", "D", 290.0, StageColors.electron)).forEach { net ->
                        val connected = model.isConnected(net.start, net.end)
                        wire(doubleArrayOf(65.0, net.y, 155.0, net.y), net.color)
                        wire(doubleArrayOf(245.0, net.y, 335.0, net.y), net.color)
                        node(65.0, net.y, net.color); node(335.0, net.y, net.color)
                        p.text(net.start, 45.0, net.y, 20.0, color = net.color)
                        p.text(net.end, 355.0, net.y, 20.0, color = net.color)
                        // Each half-wire end is labelled X or Y according to which net the model
                        // links its endpoint to.
                        p.text(if (model.isConnected(net.start, "X")) "X" else "Y", 155.0, net.y - 30.0, 22.0, color = net.color)
                        p.text(if (model.isConnected(net.end, "X")) "X" else "Y", 245.0, net.y - 30.0, 22.0, color = net.color)
                        // Only a faint dotted line joins the halves, since the connection comes
                        // from the net name and not from a drawn wire.
                        p.stroke(p.line(170.0, net.y, 230.0, net.y), StageColors.alpha(net.color, 0.4), 1.5, dash = dotted)
                        p.text(if (connected) "elektrisch verbunden" else "getrennt", 200.0, net.y + 40.0, 17.0, color = net.color)
                    }
                    p.text("Gilt hier innerhalb desselben Schaltplans", 200.0, 399.0, 15.0)
                }
                // Top and bottom show the same loop of 12 V and 1 kΩ: the top uses the labelled
                // horizontal resistor of FoundationStageDrawing, the bottom the upright local one.
                4 -> {
                    title("Andere Anordnung, gleiche Schaltung")
                    wire(doubleArrayOf(60.0, 115.0, 335.0, 115.0, 335.0, 190.0, 60.0, 190.0, 60.0, 115.0))
                    source(60.0, 153.0)
                    d.resistor(240.0, 115.0, "1 kΩ")
                    p.text("12 V", 109.0, 155.0, 17.0, color = StageColors.amber)
                    p.text("X", 155.0, 94.0, 15.0); p.text("Y", 200.0, 211.0, 15.0)
                    wire(doubleArrayOf(65.0, 255.0, 335.0, 255.0, 335.0, 330.0, 65.0, 330.0, 65.0, 255.0))
                    source(65.0, 292.0); resistor(335.0, 292.0)
                    p.text("12 V", 112.0, 292.0, 17.0, color = StageColors.amber)
                    p.text("1 kΩ", 290.0, 292.0, 17.0)
                    p.text("X", 200.0, 237.0, 15.0); p.text("Y", 200.0, 351.0, 15.0)
                    // Same 12 V over 1 kΩ as scene 0, so the shared label reads 12 mA; it is
                    // omitted if the model returns no current.
                    DCFoundationLessonModel.current(12.0, 1_000.0)?.let {
                        p.text("Beide: ${number(it * 1_000, 0)} mA · gleiche Anschlusspaare", 200.0, 399.0, 17.0, color = StageColors.lime)
                    }
                }
                else -> {
                    title("Verbindungen lesen, nicht die Lage")
                    p.text("1", 55.0, 130.0, 26.0, color = StageColors.amber)
                    p.text("Anschluss für Anschluss verfolgen", 85.0, 130.0, 18.0, anchor = Anchor.LEADING)
                    p.text("2", 55.0, 219.0, 26.0, color = StageColors.electron)
                    p.text("Punkt, Brücke und Legende beachten", 85.0, 219.0, 17.0, anchor = Anchor.LEADING)
                    p.text("3", 55.0, 308.0, 26.0, color = StageColors.lime)
                    p.text("Gleiche Netznamen zusammenlesen", 85.0, 308.0, 18.0, anchor = Anchor.LEADING)
                    p.text("Andere Pläne können andere Zeichen nutzen", 200.0, 393.0, 15.0)
                }
            }
        }

        /**
         * Recomputed on every access: a reading of 5.02 V against a 5.0 V reference. It can be
         * null, which measurement treats as nothing to draw.
         */
        val deviation get() = MeasurementQualityLessonModel.deviation(5.02, 5.0)
        /**
         * Fixed to a 5.0 V value with the factors 0.5 and 2; scene 4 spells the bound out as 0,005
         * · 5 V + 2 · 0,001 V, which is 25 + 2 = 27 mV.
         */
        fun specification(resolution: Double) = MeasurementQualityLessonModel.specification(5.0, resolution, 0.5, 2)

        fun measurement(index: Int) {
            // If either model value is null, no measurement scene is drawn at all, including
            // scenes 1 and 5, which use neither value.
            val deviation = deviation ?: return
            val specification = specification(0.001) ?: return
            // Cases match by value, so scene 1 written before scene 0 does not change which scene
            // draws what.
            when (index) {
                1 -> {
                    title("Der letzte Ziffernschritt zählt")
                    p.text("6-V-Bereich", 200.0, 100.0, 19.0)
                    display("5,000 V", 110.0, 150.0)
                    display("5,001 V", 290.0, 150.0)
                    p.text("Ein Schritt: 1 mV", 200.0, 204.0, 18.0, color = StageColors.lime)
                    p.text("60-V-Bereich", 200.0, 265.0, 19.0)
                    display("5,00 V", 110.0, 314.0)
                    display("5,01 V", 290.0, 314.0)
                    p.text("Ein Schritt: 10 mV", 200.0, 370.0, 18.0, color = StageColors.amber)
                    p.text("Auflösung ist keine Genauigkeitsangabe", 200.0, 406.0, 14.0)
                }
                0 -> {
                    title("Anzeige und bekannte Referenz")
                    p.text("Referenz", 110.0, 129.0, 20.0, color = StageColors.amber)
                    p.text("Anzeige", 290.0, 129.0, 20.0, color = StageColors.electron)
                    display("5,000 V", 110.0, 190.0)
                    display("5,020 V", 290.0, 190.0)
                    d.arrow(110.0, 259.0, 290.0, 259.0, StageColors.lime)
                    // 5.02 − 5.0 = 0.02 V, times 1 000 and shown with no decimals, gives 20.
                    p.text("${number(deviation.signedAbsolute * 1_000, 0)} mV höher", 200.0, 296.0, 21.0, color = StageColors.lime)
                    p.text("Der Referenzwert ist im Beispiel vorgegeben", 200.0, 354.0, 15.0)
                    p.text("Mehr Ziffern allein machen nicht genauer", 200.0, 393.0, 16.0)
                }
                2 -> {
                    title("Die Anzeige liegt darüber")
                    val x0 = 50.0
                    val scale = 300.0
                    // Maps a voltage between 4.98 V and 5.04 V onto the horizontal axis
                    fun sx(value: Double) = x0 + ((value - 4.98) / 0.06) * scale
                    d.arrow(50.0, 220.0, 360.0, 220.0, StageColors.alpha(StageColors.nightInk, 0.6), 1.5)
                    // With the mapping above, the ticks at 4.98, 5.0, 5.02 and 5.04 land at x 50,
                    // 150, 250 and 350.
                    for (value in doubleArrayOf(4.98, 5.0, 5.02, 5.04)) {
                        p.stroke(p.line(sx(value), 215.0, sx(value), 225.0), StageColors.nightInk, 1.5)
                        p.text(number(value), sx(value), 251.0, 14.0)
                    }
                    node(sx(5.0), 220.0, StageColors.amber)
                    node(sx(5.02), 220.0, StageColors.electron)
                    d.arrow(sx(5.0), 178.0, sx(5.02), 178.0, StageColors.lime, 2.0)
                    p.text("+${number(deviation.signedAbsolute * 1_000, 0)} mV", 200.0, 138.0, 22.0, color = StageColors.lime)
                    p.text("Referenz", sx(5.0), 283.0, 14.0, color = StageColors.amber)
                    p.text("Anzeige", sx(5.02), 283.0, 14.0, color = StageColors.electron)
                    p.mathText("U / unit(V)", 350.0, 192.0, 13.0)
                    math("ΔU = (5,020 - 5,000) unit(V)", 327.0)
                    math("ΔU = +${number(deviation.signedAbsolute * 1_000, 0)} unit(mV)", 391.0)
                }
                3 -> {
                    title("Den Bezug für Prozent festlegen")
                    math("δ = ΔU/U_{Ref} · 100 unit(%)", 137.0, StageColors.electron)
                    math("δ = (0,020 unit(V))/(5,000 unit(V)) · 100 unit(%)", 239.0)
                    // The percent line appears only when the model returns a relative value; 0.020
                    // V over 5.000 V is 0.4 %, shown with one decimal.
                    deviation.relativePercent?.let {
                        math("δ = +${number(it, 1)} unit(%)", 337.0, StageColors.amber)
                    }
                    p.text("Vorzeichen bleibt · Bezug ist nicht die Anzeige", 200.0, 398.0, 14.0)
                }
                4 -> {
                    title("Eine Grenze aus der Spezifikation")
                    p.text("Konkretes Gerätebeispiel · 6-V-Bereich", 200.0, 90.0, 16.0)
                    math("G = 0,005 · (5 unit(V)) + 2 · (0,001 unit(V))", 150.0)
                    // The bound is in volts; times 1 000 it is shown as 27 mV. The axis below
                    // marks the lower limit, the reference and the upper limit.
                    math("G = ${number(specification.bound * 1_000, 0)} unit(mV)", 220.0, StageColors.amber)
                    p.stroke(p.line(65.0, 308.0, 335.0, 308.0), StageColors.electron, 5.0)
                    for (x in doubleArrayOf(65.0, 200.0, 335.0)) {
                        p.stroke(p.line(x, 299.0, x, 317.0), StageColors.nightInk, 1.5)
                    }
                    // The limits use the default three decimals, matching the fixed 5,000 label in
                    // the middle.
                    p.text(number(specification.lower), 65.0, 342.0, 16.0)
                    p.text("5,000", 200.0, 342.0, 16.0, color = StageColors.electron)
                    p.text(number(specification.upper), 335.0, 342.0, 16.0)
                    p.text("V", 370.0, 342.0, 15.0)
                    p.text("Gilt nur unter den angegebenen Bedingungen", 200.0, 390.0, 14.0)
                }
                else -> {
                    title("Drei unterschiedliche Angaben")
                    p.text("Auflösung", 70.0, 120.0, 20.0, color = StageColors.electron, anchor = Anchor.LEADING)
                    p.text("1 mV pro Ziffernschritt", 70.0, 157.0, 18.0, anchor = Anchor.LEADING)
                    p.text("Bekannte Abweichung", 70.0, 224.0, 20.0, color = StageColors.lime, anchor = Anchor.LEADING)
                    p.text("+20 mV zur vorgegebenen Referenz", 70.0, 261.0, 16.0, anchor = Anchor.LEADING)
                    p.text("Spezifizierte Fehlergrenze", 70.0, 328.0, 20.0, color = StageColors.amber, anchor = Anchor.LEADING)
                    p.text("±27 mV im getrennten Gerätebeispiel", 70.0, 365.0, 16.0, anchor = Anchor.LEADING)
                    p.text("Fehlergrenze ≠ Messunsicherheit", 200.0, 406.0, 14.0)
                }
            }
        }

        /**
         * Meter readout: a rounded box of the given width and height 62 centred on (x, y), with a
         * 13 % tinted fill and a 50 % outline behind the value text.
         */
        fun display(value: String, x: Double, y: Double, width: Double = 145.0) {
            p.fill(p.rect(x - width / 2.0, y - 31.0, width, 62.0, 10.0), StageColors.alpha(StageColors.electron, 0.13))
            p.stroke(p.rect(x - width / 2.0, y - 31.0, width, 62.0, 10.0), StageColors.alpha(StageColors.electron, 0.5), 1.5)
            p.text(value, x, y, 26.0, color = StageColors.electron)
        }
    }
}

/** Stage drawing for the reading quality lesson. */
val readingQualityStage: StageDrawing = ReadingQualityStage
