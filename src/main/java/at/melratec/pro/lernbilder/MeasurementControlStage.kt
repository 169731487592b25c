/*
 * Draws the pictures for the measurement, contact and fault lesson stages. draw cross-fades up to
 * six scenes, weighting each by StagePainter.scene for the current progress, and hands every
 * visible scene index to a Renderer that picks the stage and scene branch. Scenes that show
 * numbers take them from MeasurementControlLessonModel, so their chips follow the model's divider
 * and residual-current results; all other figures are fixed labels and coordinates. Opacity on the
 * shared painter is scaled per scene and restored afterwards, so scenes do not compound each
 * other's fade.
 */
package at.melratec.pro.lernbilder

val measurementControlStage: StageDrawing = MeasurementControlStage

object MeasurementControlStage : StageDrawing {

    override val needsFormulas = true

    override fun draw(p: StagePainter, stage: LessonStage, progress: Double, time: Double, intro: Double) {
        val d = FoundationStageDrawing(p)
        val renderer = Renderer(d)
        // Scene indices 0 to 5 match the branches in measurement, contacts and faults; a scene
        // whose weight is 0.003 or less is skipped entirely.
        for (i in 0 until 6) {
            val op = StagePainter.scene(progress, i)
            if (op > 0.003) {
                // Fade each scene in relative to the painter's current opacity
                val opacity = p.opacity
                p.opacity = op * opacity
                // The finally block restores the saved opacity even if a scene throws, so the next
                // scene and the caller start from the unscaled value.
                try {
                    renderer.draw(stage, i)
                } finally {
                    p.opacity = opacity
                }
            }
        }
    }

    /**
     * Holds small drawing helpers on top of FoundationStageDrawing and its painter; coordinates
     * are absolute, with titles and centred captions at x = 200 and panels spanning x 30 to 370.
     */
    private class Renderer(val d: FoundationStageDrawing) {
        val p: StagePainter get() = d.p

        fun value(x: Double): String = stageNumber(x, 3, false, 0)

        fun title(text: String) = p.text(text, 200.0, 48.0, 21.0)
        /**
         * Each panel reaches from y − 32 to y + 38, so rows at 125, 220 and 315 (95 apart) leave a
         * 25-unit gap between 70-unit panels.
         */
        fun row(name: String, detail: String, y: Double, color: Int = StageColors.lime) {
            p.fill(p.rect(30.0, y - 32.0, 340.0, 70.0, 14.0), StageColors.nightRaised)
            p.text(name, 50.0, y - 8.0, 19.0, color = color, anchor = Anchor.LEADING)
            p.text(detail, 50.0, y + 19.0, 15.0, anchor = Anchor.LEADING)
        }

        fun wire(points: DoubleArray, color: Int = StageColors.copper) =
            p.stroke(p.polyline(points), color, 3.0)
        fun node(x: Double, y: Double) = p.fill(p.circle(x, y, 4.0), StageColors.copper)
        fun source(x: Double, y: Double) {
            p.fill(p.circle(x, y, 24.0), StageColors.night)
            p.stroke(p.circle(x, y, 24.0), StageColors.amber, 2.5)
            p.text("+", x, y - 9.0, 18.0, color = StageColors.amber)
            p.text("−", x, y + 10.0, 18.0, color = StageColors.amber)
        }
        /**
         * The 24 × 46 body is centred on (x, y) and filled before stroking, so it hides the
         * straight wire drawn through it earlier.
         */
        fun resistorV(x: Double, y: Double) {
            p.fill(p.rect(x - 12, y - 23, 24.0, 46.0, 2.0), StageColors.night)
            p.stroke(p.rect(x - 12, y - 23, 24.0, 46.0, 2.0), StageColors.nightInk, 2.5)
        }
        fun meter(x: Double, y: Double, symbol: String) {
            p.fill(p.circle(x, y, 23.0), StageColors.night)
            p.stroke(p.circle(x, y, 23.0), StageColors.electron, 2.5)
            p.text(symbol, x, y, 22.0, color = StageColors.electron)
        }
        fun draw(stage: LessonStage, index: Int) {
            when (stage) {
                LessonStage.DC_MEASUREMENT -> measurement(index)
                LessonStage.CONTACTS -> contacts(index)
                LessonStage.FAULT_TYPES -> faults(index)
                else -> Unit
            }
        }

        /**
         * Scenes 0 and 5 share an overview of the three measurement kinds; 1 to 3 draw the same 12
         * V divider with an ideal voltmeter, an ammeter and a 10 kΩ voltmeter; 4 shows the
         * ohmmeter with its own test current.
         */
        fun measurement(index: Int) {
            when (index) {
                0, 5 -> {
                    title(if (index == 0) "Was willst du messen?" else "Die Messart bestimmt den Weg")
                    row("Spannung · V", "zwischen zwei Punkten · parallel", 125.0, StageColors.amber)
                    row("Stromstärke · A", "durch einen Zweig · in Reihe", 220.0, StageColors.electron)
                    row("Widerstand · Ω", "getrenntes Bauteil · eigene Prüfquelle", 315.0)
                    p.text("Isoliertes Gleichstrom-Lernmodell", 200.0, 394.0, 14.0)
                }
                1, 2, 3 -> {
                    val voltage = index == 1
                    val current = index == 2
                    title(when {
                        voltage -> "Spannungsmesser am unteren Zweig"
                        current -> "Strommesser im gemeinsamen Pfad"
                        else -> "Das Voltmeter belastet den Teiler"
                    })
                    // The loop leaves the wire open between y 182 and 230, the top and bottom of
                    // the source circle at y 206 with radius 24.
                    wire(doubleArrayOf(60.0,182.0,60.0,100.0,190.0,100.0,190.0,330.0,60.0,330.0,60.0,230.0))
                    source(60.0, 206.0); p.text("12 V", 60.0, 259.0, 18.0, color = StageColors.amber)
                    resistorV(190.0, 155.0); resistorV(190.0, 270.0)
                    p.text("10 kΩ", 142.0, 155.0, 16.0, anchor = Anchor.TRAILING); p.text("10 kΩ", 142.0, 270.0, 16.0, anchor = Anchor.TRAILING)
                    // Outside the ammeter scene, the meter runs from the node at y 210 between the
                    // two resistors to the bottom rail at y 330, so it spans the lower resistor;
                    // the ammeter instead sits on the top wire.
                    if (!current) { wire(doubleArrayOf(190.0,210.0,310.0,210.0,310.0,330.0,190.0,330.0)); node(190.0,210.0); node(190.0,330.0); meter(310.0,270.0,"V"); if (index == 3) p.mathText("R_V = 10 unit(kΩ)", 303.0, 183.0, 17.0, StageColors.electron, Anchor.CENTER, 1.0) else p.text("ideal", 310.0, 183.0, 16.0, color = StageColors.electron) }
                    else meter(122.0, 100.0, "A")
                    // Scene 3 passes a 10 kΩ meter resistance so the model loads the lower leg;
                    // scenes 1 and 2 pass null, which keeps the lower resistor unchanged.
                    val reading = MeasurementControlLessonModel.divider(12.0,10000.0,10000.0,if (index == 3) 10000.0 else null)
                    if (reading != null) {
                        // sourceCurrent is in amperes, hence × 1000 for the mA chip; a null
                        // reading draws no chip.
                        val text = if (current) "I = ${value(reading.sourceCurrent * 1000.0)} unit(mA)" else "U_V = ${value(reading.measuredVoltage)} unit(V)"
                        p.mathChip(text, 200.0, 382.0, 300.0, if (current) StageColors.electron else StageColors.amber, 1.0)
                    }
                }
                // Fixed labels only: 1 V divided by 0.1 mA gives the 10 kΩ shown, without calling
                // the model.
                4 -> {
                    title("Das Ohmmeter regt selbst an")
                    wire(doubleArrayOf(100.0,177.0,100.0,125.0,280.0,125.0,280.0,275.0,100.0,275.0,100.0,223.0)); meter(100.0,200.0,"Ω"); resistorV(280.0,200.0); p.text("10 kΩ", 280.0, 310.0, 18.0)
                    d.arrow(165.0,125.0,225.0,125.0,StageColors.electron); p.text("0,1 mA",195.0,96.0,17.0,color=StageColors.electron); p.text("1 V",325.0,200.0,19.0,color=StageColors.amber)
                    p.text("Keine äußere Quelle angeschlossen",200.0,350.0,15.0)
                    p.mathChip("R = 1 unit(V) / (0,1 unit(mA)) = 10 unit(kΩ)",200.0,394.0,355.0,StageColors.lime,1.0)
                }
            }
        }

        /**
         * Terminals sit 25 to each side of x with 25-unit leads outward; the blade runs from the
         * left terminal to the right one when closed, otherwise it ends 28 units higher, leaving a
         * visible gap.
         */
        fun contact(x: Double, y: Double, closed: Boolean, color: Int = StageColors.copper) {
            wire(doubleArrayOf(x-50,y,x-25,y), color); wire(doubleArrayOf(x+25,y,x+50,y), color); node(x-25,y); node(x+25,y)
            wire(doubleArrayOf(x-25,y,x+25,if (closed) y else y-28), color)
        }
        /**
         * Scene 1 shows fixed states for a latching switch and a released push button, 2 derives
         * rest and actuated states from contactClosed, 3 and 4 draw the relay, and the rest show
         * the overview rows.
         */
        fun contacts(index: Int) {
            val c = MeasurementControlLessonModel
            when (index) {
                1 -> { title("Was passiert beim Loslassen?"); contact(200.0,140.0,true); p.text("Rastender Schalter",200.0,95.0,20.0); p.text("Bleibt in der gewählten Stellung",200.0,183.0,17.0,color=StageColors.lime)
                    contact(200.0,280.0,false); p.text("Taster als Schließer",200.0,230.0,20.0); p.text("Nach dem Loslassen wieder offen",200.0,326.0,17.0,color=StageColors.amber); p.text("Vergleich nach einer Betätigung",200.0,389.0,15.0)
                }
                // At rest contactClosed gives false for NORMALLY_OPEN and true for
                // NORMALLY_CLOSED, matching the labels offen and geschlossen beneath them.
                2 -> { title("Kontakte in Ruhestellung"); contact(115.0,150.0,c.contactClosed(MeasurementControlLessonModel.RelayContact.NORMALLY_OPEN,false));contact(285.0,150.0,c.contactClosed(MeasurementControlLessonModel.RelayContact.NORMALLY_CLOSED,false)); p.text("Schließer",115.0,103.0,19.0,color=StageColors.lime);p.text("Öffner",285.0,103.0,19.0,color=StageColors.amber)
                    p.text("offen",115.0,193.0,17.0); p.text("geschlossen",285.0,193.0,17.0); p.text("Bei Betätigung",200.0,247.0,18.0); d.arrow(115.0,218.0,115.0,274.0,StageColors.lime); d.arrow(285.0,218.0,285.0,274.0,StageColors.amber)
                    // With the coil energized the results swap, so the lower pair reads
                    // geschlossen on the left and offen on the right.
                    contact(115.0,325.0,c.contactClosed(MeasurementControlLessonModel.RelayContact.NORMALLY_OPEN,true),); contact(285.0,325.0,c.contactClosed(MeasurementControlLessonModel.RelayContact.NORMALLY_CLOSED,true)); p.text("geschlossen",115.0,370.0,17.0); p.text("offen",285.0,370.0,17.0)
                }
                3, 4 -> {
                    title("Die Spule bewegt den Kontakt")
                    p.fill(p.rect(20.0,100.0,160.0,230.0,18.0), StageColors.nightRaised); p.fill(p.rect(220.0,100.0,160.0,230.0,18.0), StageColors.nightRaised)
                    p.text("Steuerkreis",100.0,130.0,18.0,color=StageColors.electron); p.text("Lastkreis",300.0,130.0,18.0,color=StageColors.amber)
                    wire(doubleArrayOf(55.0,196.0,55.0,180.0,145.0,180.0,145.0,285.0,55.0,285.0,55.0,244.0)); source(55.0,220.0); p.fill(p.rect(132.0,200.0,26.0,50.0,2.0), StageColors.night); p.stroke(p.rect(132.0,200.0,26.0,50.0,2.0), StageColors.electron,2.5); p.text("Spule",115.0,266.0,15.0,color=StageColors.electron); p.text("6 V",100.0,308.0,18.0,color=StageColors.electron)
                    // The thick nightRaised stroke from x 280 to 330 paints over the load wire
                    // between the contact terminals at 305 ± 25, so only the blade drawn next
                    // bridges that gap.
                    wire(doubleArrayOf(245.0,196.0,245.0,180.0,355.0,180.0,355.0,285.0,245.0,285.0,245.0,244.0)); source(245.0,220.0); p.stroke(p.line(280.0,180.0,330.0,180.0), StageColors.nightRaised,7.0)
                    // NORMALLY_OPEN with an energized coil yields true, so the load contact is
                    // drawn closed beside the crossed-circle lamp at (355, 248).
                    val closed = c.contactClosed(MeasurementControlLessonModel.RelayContact.NORMALLY_OPEN,true); contact(305.0,180.0,closed,StageColors.amber); p.fill(p.circle(355.0,248.0,17.0), StageColors.night); p.stroke(p.circle(355.0,248.0,17.0), StageColors.amber,2.0); p.stroke(p.line(344.0,237.0,366.0,259.0), StageColors.amber,2.0); p.stroke(p.line(344.0,259.0,366.0,237.0), StageColors.amber,2.0); p.text("12 V",300.0,308.0,18.0,color=StageColors.amber)
                    // The dashed link is built by hand as 5-unit dashes every 10 units, with minOf
                    // clipping the last dash at each segment's end; it runs from the coil's right
                    // edge at x 158 to 193, up to y 155, across to x 305 and down to the contact
                    // at y 180.
                    val dash=StageColors.alpha(StageColors.nightInk,0.6); var x=158.0; while(x<193.0){p.stroke(p.line(x,225.0,minOf(x+5,193.0),225.0),dash,1.5);x+=10}
                    var y=155.0; while(y<225.0){p.stroke(p.line(193.0,y,193.0,minOf(y+5,225.0)),dash,1.5);y+=10}; x=193.0; while(x<305.0){p.stroke(p.line(x,155.0,minOf(x+5,305.0),155.0),dash,1.5);x+=10}; y=155.0; while(y<180.0){p.stroke(p.line(305.0,y,305.0,minOf(y+5,180.0)),dash,1.5);y+=10}
                    p.text("Spule bestromt · Schließer geschlossen",200.0,355.0,16.0); p.text("Gestrichelt: mechanische Betätigung",200.0,388.0,15.0)
                }
                else -> { title(if (index == 0) "Drei Arten, einen Pfad zu steuern" else "Betätigung und Kontakt trennen"); row("Schalter","rastet in seiner gewählten Stellung",125.0); row("Taster","kehrt nach dem Loslassen zurück",220.0,StageColors.amber); row("Relais","Spule betätigt getrennte Kontakte",315.0,StageColors.electron); p.text("Ideale Zustände · ohne Prellen und Verzögerung",200.0,394.0,13.0) }
            }
        }

        /**
         * Scene 1 shows overload, 2 a short through a parallel fault path, 3 the current balance,
         * 4 the protective devices, and the rest the overview rows.
         */
        fun faults(index: Int) {
            when (index) {
                1 -> { title("Überlast im vorgesehenen Lastpfad"); wire(doubleArrayOf(60.0,175.0,60.0,115.0,335.0,115.0,335.0,290.0,60.0,290.0,60.0,225.0)); source(60.0,200.0); d.resistor(240.0,115.0,"Last"); d.arrow(275.0,263.0,140.0,263.0,StageColors.amber,5.0); p.text("Zu großer Laststrom",223.0,213.0,21.0,color=StageColors.amber); p.text("für den betrachteten Stromkreis",200.0,342.0,17.0); p.text("Erwärmung nimmt zu",200.0,382.0,20.0,color=StageColors.proton) }
                2 -> { title("Kurzschluss: ein Fehlerpfad entsteht"); wire(doubleArrayOf(65.0,175.0,65.0,115.0,335.0,115.0,335.0,290.0,65.0,290.0,65.0,225.0)); source(65.0,200.0); d.resistor(250.0,115.0,"Last"); wire(doubleArrayOf(145.0,115.0,145.0,290.0),StageColors.proton); node(145.0,115.0); node(145.0,290.0); d.arrow(165.0,160.0,165.0,249.0,StageColors.proton,4.0); p.text("Fehlerpfad",260.0,199.0,20.0,color=StageColors.proton); p.text("kleine Impedanz",260.0,231.0,16.0); p.text("Der Strom wird durch Quelle und",200.0,345.0,17.0); p.text("gesamten Fehlerkreis begrenzt",200.0,376.0,17.0) }
                // residualCurrent(0.1, 0.08) gives |0.1 − 0.08| = 0.02 A, scaled × 1000 to the 20
                // mA that matches the arrow labels; a null result skips the chip.
                3 -> { title("Die Strombilanz zeigt eine Differenz"); p.stroke(p.rect(148.0,105.0,54.0,177.0,25.0), StageColors.alpha(StageColors.nightInk,0.6),2.0); d.arrow(45.0,140.0,345.0,140.0,StageColors.electron); d.arrow(345.0,245.0,45.0,245.0,StageColors.electron); p.text("100 mA hin",275.0,108.0,18.0,color=StageColors.electron); p.text("80 mA zurück",82.0,280.0,17.0,color=StageColors.electron); d.arrow(285.0,245.0,285.0,326.0,StageColors.proton); node(285.0,245.0); p.text("20 mA",327.0,303.0,17.0,color=StageColors.proton); p.text("Fehlerpfad",285.0,349.0,17.0,color=StageColors.proton); val residual=MeasurementControlLessonModel.residualCurrent(.1,.08); if (residual != null) p.mathChip("I_Δ = |100 - 80| unit(mA) = ${value(residual*1000)} unit(mA)",200.0,392.0,350.0,StageColors.lime,1.0); p.text("Bilanz, keine Auslösezusage",200.0,80.0,13.0) }
                4 -> { title("Welches Gerät übernimmt was?"); row("LS / Sicherung","Überstromschutz",125.0,StageColors.amber); row("RCCB / FI","Differenzstrom · kein Überstromschutz",220.0,StageColors.electron); row("RCBO","kombiniert beide Schutzaufgaben",315.0); p.text("Auswahl und Auslösung brauchen weitere Daten",200.0,394.0,13.0) }
                else -> { title(if (index == 0) "Drei verschiedene Vorgänge" else "Die Schutzaufgabe entscheidet"); row("Überlast","zu großer Strom im vorgesehenen Lastpfad",125.0,StageColors.amber); row("Kurzschluss","Fehlerverbindung mit kleiner Impedanz",220.0,StageColors.proton); row("Fehlerstrom","Strom fließt über einen Fehlerpfad",315.0,StageColors.electron); p.text("Ein Fehler kann mehrere Merkmale haben",200.0,394.0,14.0) }
            }
        }
    }
}
