/*
 * Draws a six-scene lesson graphic on protection against electric shock: the three protection
 * tasks, basic protection by insulation and cover, fault protection through the protective
 * conductor, the residual-current device, the role of the network system, and a closing summary.
 * The public draw walks the six scene indices, gets a fade value for each from StagePainter.scene,
 * scales the painter's opacity by it and hands the index to a private dispatcher. Each scene
 * routine reads the painter from a FoundationStageDrawing wrapper and uses fixed coordinates plus
 * the shared heading and card helpers. The stage, time and intro arguments are not read here.
 */
package at.melratec.pro.lernbilder

object ShockProtectionStage : StageDrawing {
    /**
     * Parallel tables for the network-system scene: entry i of each array belongs to row i, so all
     * three must keep the same length and order.
     */
    private val rowTitles = arrayOf("TN", "TT", "IT")
    private val rowDetails = arrayOf("Abschaltbedingungen prüfen", "Meist RCD-Fehlerschutz", "Fehler melden und beheben")
    private val rowColors = intArrayOf(StageColors.lime, StageColors.electron, StageColors.amber)

    override fun draw(p: StagePainter, stage: LessonStage, progress: Double, time: Double, intro: Double) {
        // A fresh wrapper is built on every call; scene routines use it for arrow and badge
        // drawing and read the painter back through its p field.
        val d = FoundationStageDrawing(p)
        // Each of the six scenes is faded in by its share of the progress
        for (i in 0 until 6) {
            val alpha = StagePainter.scene(progress, i)
            // Scenes at or below this fade are skipped entirely, so nearly invisible ones cost no
            // drawing.
            if (alpha <= 0.003) continue
            val old = p.opacity
            // Multiplying instead of assigning keeps any opacity the caller had already set, e.g.
            // 0.8 outer with alpha 0.5 gives 0.4.
            p.opacity = old * alpha
            // Restoring in finally means an exception inside one scene cannot leave the painter
            // dimmed for whatever is drawn afterwards.
            try { draw(d, i) } finally { p.opacity = old }
        }
    }

    /**
     * The else branch catches index 5 and any other value, so an out-of-range index draws the
     * summary rather than nothing.
     */
    private fun draw(d: FoundationStageDrawing, index: Int) {
        when (index) {
            0 -> overview(d)
            1 -> basic(d)
            2 -> fault(d)
            3 -> additional(d)
            4 -> context(d)
            else -> summary(d)
        }
    }

    private fun heading(p: StagePainter, title: String, detail: String) {
        // The title and subtitle sit at x 200, the midpoint of the 38 to 362 span that the cards
        // use.
        p.text(title, 200.0, 43.0, 21.0, 800, StageColors.nightInk)
        p.text(detail, 200.0, 70.0, 13.0, color = StageColors.nightMuted)
    }

    /**
     * Draws a 324 by 70 rounded box at the given top y, with a tinted fill and a stronger outline
     * in the same color. The badge circle is centred at y + 35, the card's vertical middle, and
     * title and body start at x 104, just right of the circle's edge at 72 + 18 = 90.
     */
    private fun card(p: StagePainter, y: Double, number: String, title: String, body: String, color: Int) {
        p.fill(p.rect(38.0, y, 324.0, 70.0, 16.0), StageColors.alpha(color, 0.1))
        p.stroke(p.rect(38.0, y, 324.0, 70.0, 16.0), StageColors.alpha(color, 0.75), 1.5)
        p.fill(p.circle(72.0, y + 35.0, 18.0), StageColors.alpha(color, 0.18))
        p.text(number, 72.0, y + 35.0, 19.0, 800, color)
        p.text(title, 104.0, y + 24.0, 18.0, 700, StageColors.nightInk, Anchor.LEADING)
        p.text(body, 104.0, y + 48.0, 13.0, color = StageColors.nightMuted, anchor = Anchor.LEADING)
    }

    private fun overview(d: FoundationStageDrawing) {
        val p = d.p
        heading(p, "Drei Schutzaufgaben", "Normalbetrieb und Fehler mitdenken")
        // Cards start 86 apart (112, 198, 284): the 70-unit card height plus a 16-unit gap.
        card(p, 112.0, "1", "Basisschutz", "Aktive Teile abschirmen", StageColors.electron)
        card(p, 198.0, "2", "Fehlerschutz", "Einen Defekt beherrschen", StageColors.amber)
        card(p, 284.0, "+", "Zusatzschutz", "Weitere Schutzwirkung", StageColors.lime)
        p.text("Ein abgestimmtes Konzept", 200.0, 389.0, 15.0, color = StageColors.nightInk)
    }

    private fun basic(d: FoundationStageDrawing) {
        val p = d.p
        heading(p, "Gefährliche Teile abschirmen", "Beispiel: Isolierung und Abdeckung")
        p.fill(p.rect(58.0, 120.0, 284.0, 190.0, 24.0), StageColors.nightRaised)
        p.stroke(p.rect(58.0, 120.0, 284.0, 190.0, 24.0), StageColors.nightMuted, 3.0)
        // The same rect call is made twice, once for the tinted fill and once for the outline, and
        // this pattern repeats throughout the scenes.
        p.fill(p.rect(92.0, 177.0, 216.0, 76.0, 30.0), StageColors.alpha(StageColors.electron, 0.25))
        p.stroke(p.rect(92.0, 177.0, 216.0, 76.0, 30.0), StageColors.electron, 3.0)
        p.stroke(p.line(115.0, 215.0, 285.0, 215.0), StageColors.copper, 14.0)
        p.text("aktive Ader", 200.0, 215.0, 15.0, color = StageColors.night)
        p.text("Isolierung", 200.0, 155.0, 15.0, color = StageColors.electron)
        d.arrow(200.0, 165.0, 200.0, 183.0, StageColors.electron, 2.0)
        p.text("Abdeckung", 200.0, 285.0, 15.0, color = StageColors.nightInk)
        d.badge("Schutz im normalen Betrieb", 355.0, StageColors.electron, 305.0)
        p.text("Eine beschädigte Schutzvorkehrung beheben.", 200.0, 393.0, 12.0, color = StageColors.nightMuted)
    }

    private fun fault(d: FoundationStageDrawing) {
        val p = d.p
        heading(p, "Wenn ein Defekt auftritt", "Beispiel: aktive Ader berührt den Körper")
        p.fill(p.rect(126.0, 111.0, 190.0, 146.0, 16.0), StageColors.nightRaised)
        p.stroke(p.rect(126.0, 111.0, 190.0, 146.0, 16.0), StageColors.nightInk, 3.0)
        // The line call is given extra coordinate pairs, so it draws a multi-segment polyline from
        // the L label to the fault point at 316, 178.
        p.stroke(p.line(65.0, 149.0, 184.0, 149.0, 226.0, 178.0, 316.0, 178.0), StageColors.copper, 5.0)
        p.text("L", 65.0, 129.0, 16.0, color = StageColors.copper)
        p.fill(p.circle(316.0, 178.0, 7.0), StageColors.proton)
        p.stroke(p.circle(316.0, 178.0, 17.0), StageColors.proton, 2.0, dash = dash34)
        p.text("Fehler", 315.0, 214.0, 13.0, color = StageColors.proton)
        p.text("Metallgehäuse", 210.0, 237.0, 14.0, color = StageColors.nightInk)
        p.stroke(p.line(126.0, 225.0, 76.0, 225.0, 76.0, 283.0), StageColors.lime, 4.0)
        p.fill(p.circle(126.0, 225.0, 4.0), StageColors.lime)
        p.text("PE", 76.0, 304.0, 15.0, color = StageColors.lime)
        p.text("Schutzleiter + Potentialausgleich", 226.0, 291.0, 13.0, color = StageColors.lime)
        p.text("+ passende Schutzeinrichtung", 226.0, 313.0, 13.0, color = StageColors.lime)
        d.badge("Abschaltung muss rechtzeitig erfolgen", 357.0, StageColors.amber, 350.0)
        p.text("Prinzipbild · kein Anschlussplan", 200.0, 394.0, 12.0, color = StageColors.nightMuted)
    }

    private fun additional(d: FoundationStageDrawing) {
        val p = d.p
        heading(p, "Der RCD erkennt Differenzstrom", "Zusatzschutz ergänzt die Schutzvorkehrungen")
        p.stroke(p.circle(200.0, 183.0, 62.0), StageColors.nightMuted, 20.0)
        p.stroke(p.line(175.0, 103.0, 175.0, 283.0), StageColors.copper, 5.0)
        p.stroke(p.line(225.0, 103.0, 225.0, 283.0), StageColors.electron, 5.0)
        d.arrow(175.0, 126.0, 175.0, 165.0, StageColors.nightInk, 2.0)
        d.arrow(225.0, 228.0, 225.0, 201.0, StageColors.nightInk, 2.0)
        p.text("hin", 157.0, 91.0, 14.0, color = StageColors.copper)
        p.text("zurück", 246.0, 91.0, 14.0, color = StageColors.electron)
        p.stroke(p.line(175.0, 277.0, 105.0, 277.0, 105.0, 306.0), StageColors.proton, 3.0, dash = dash54)
        d.arrow(105.0, 294.0, 105.0, 313.0, StageColors.proton, 2.0)
        p.text("anderer Rückweg", 110.0, 333.0, 12.0, color = StageColors.proton)
        p.text("RCD", 315.0, 183.0, 18.0, color = StageColors.nightInk)
        p.stroke(p.line(266.0, 183.0, 292.0, 183.0), StageColors.nightMuted, 2.0)
        d.badge("Kein Ersatz für Basis- und Fehlerschutz", 367.0, StageColors.lime, 358.0)
        p.text("Schematische Stromrichtungen", 200.0, 403.0, 11.0, color = StageColors.nightMuted)
    }

    private fun context(d: FoundationStageDrawing) {
        val p = d.p
        heading(p, "Das Netzsystem zählt", "Schutz auf Anlage und Bedingungen abstimmen")
        for (i in 0 until 3) {
            // Rows are 54 high on a 66 step, leaving 12 between them; the last row (i = 2) starts
            // at 239 and ends at 293, above the divider at 321.
            val y = 107.0 + i * 66.0
            p.fill(p.rect(35.0, y, 330.0, 54.0, 12.0), StageColors.alpha(rowColors[i], 0.12))
            p.text(rowTitles[i], 72.0, y + 27.0, 22.0, 800, rowColors[i])
            p.text(rowDetails[i], 225.0, y + 27.0, 14.0, color = StageColors.nightInk)
        }
        p.stroke(p.line(48.0, 321.0, 352.0, 321.0), StageColors.alpha(StageColors.nightMuted, 0.5), 1.0)
        p.text("Österreich", 200.0, 344.0, 16.0, 700, StageColors.nightInk)
        p.text("OVE E 8101 · TAEV + örtliche Regeln", 200.0, 371.0, 13.0, color = StageColors.nightMuted)
        p.text("Keine automatische Übertragung auf Deutschland", 200.0, 398.0, 11.0, color = StageColors.nightMuted)
    }

    private fun summary(d: FoundationStageDrawing) {
        val p = d.p
        heading(p, "Das bleibt", "Drei Aufgaben, ein Schutzkonzept")
        card(p, 111.0, "1", "Normalbetrieb", "Basisschutz", StageColors.electron)
        card(p, 197.0, "2", "Defekt", "Fehlerschutz", StageColors.amber)
        card(p, 283.0, "+", "Ergänzung", "Zusatzschutz", StageColors.lime)
        p.text("Die Wirksamkeit muss fachlich geprüft werden.", 200.0, 390.0, 12.0, color = StageColors.nightMuted)
    }

    /**
     * These arrays are passed as dash patterns to dashed strokes in the fault and RCD scenes.
     */
    private val dash34 = floatArrayOf(3f, 4f)
    private val dash54 = floatArrayOf(5f, 4f)
}
