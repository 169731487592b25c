/*
 * Thin wrappers over a StagePainter that draw the recurring parts of the AC analysis pictures at
 * fixed sizes and colours: wires, arrows, chips and titles placed at x = 200, sampled curves, and
 * resistor, capacitor, meter and junction symbols.
 */
package at.melratec.pro.lernbilder

/** Drawing helpers for the AC analysis pictures. */
class ACAnalysisDrawing(
    val p: StagePainter,
) {
    fun number(n: Double, digits: Int = 2): String = stageNumber(n, digits)

    fun wire(xy: DoubleArray, color: Int = StageColors.copper, width: Double = 2.5) {
        p.stroke(p.polyline(xy), color, width)
    }

    // The y axis of the screen points down, so dy is flipped.
    fun arrow(x: Double, y: Double, dx: Double, dy: Double, color: Int = StageColors.lime) {
        lessonVector(p, x, y, dx, -dy, color, 1.0)
    }

    fun chip(title: String, y: Double, width: Double = 300.0, color: Int = StageColors.lime) {
        p.chip(title, 200.0, y, width, color, 1.0)
    }

    fun title(title: String) {
        p.text(title, 200.0, 48.0, 18.0, color = StageColors.nightInk)
    }

    fun curve(
        x: Double = 45.0,
        y: Double,
        width: Double = 310.0,
        scale: Double,
        color: Int,
        samples: Int = 240,
        value: (Double) -> Double,
    ) {
        val path = p.path()
        // The loop takes samples + 1 points, so both ends (progress 0 and 1) are included. Each
        // value is multiplied by scale and subtracted from y, so positive values go up. With the
        // defaults, 240 samples over 310 px give one point about every 1.3 px.
        for (index in 0..samples) {
            val progress = index.toDouble() / samples
            val px = (x + progress * width).toFloat()
            val py = (y - value(progress) * scale).toFloat()
            if (index == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        p.stroke(path, color, 2.5)
    }

    /**
     * The leads run from ±35 to ±19 around the centre and meet the 38 × 20 body that sits between
     * them, in either orientation.
     */
    fun resistor(x: Double, y: Double, vertical: Boolean = false, label: String = "R") {
        if (vertical) {
            wire(doubleArrayOf(x, y - 35.0, x, y - 19.0))
            wire(doubleArrayOf(x, y + 19.0, x, y + 35.0))
            p.stroke(p.rect(x - 10.0, y - 19.0, 20.0, 38.0), StageColors.nightInk, 2.0)
        } else {
            wire(doubleArrayOf(x - 35.0, y, x - 19.0, y))
            wire(doubleArrayOf(x + 19.0, y, x + 35.0, y))
            p.stroke(p.rect(x - 19.0, y - 10.0, 38.0, 20.0), StageColors.nightInk, 2.0)
        }
        // A vertical resistor gets its label 27 px to the left at mid-height, and a horizontal one
        // gets it 25 px above its centre.
        p.text(label, x + if (vertical) -27.0 else 0.0, y + if (vertical) 0.0 else -25.0, 13.0)
    }

    fun capacitor(x: Double, y: Double) {
        // The leads stop 7 px from the centre, where the two 36 px plates sit, which leaves a 14
        // px gap between the plates.
        wire(doubleArrayOf(x, y - 35.0, x, y - 7.0))
        wire(doubleArrayOf(x, y + 7.0, x, y + 35.0))
        wire(doubleArrayOf(x - 18.0, y - 7.0, x + 18.0, y - 7.0), StageColors.electron, 3.0)
        wire(doubleArrayOf(x - 18.0, y + 7.0, x + 18.0, y + 7.0), StageColors.electron, 3.0)
    }

    /**
     * The disc is filled first so that anything drawn earlier under the meter is covered before
     * the ring and the label go on top.
     */
    fun meter(x: Double, y: Double, label: String, color: Int = StageColors.amber, radius: Double = 18.0) {
        p.fill(p.circle(x, y, radius), StageColors.night)
        p.stroke(p.circle(x, y, radius), color, 2.0)
        p.text(label, x, y, 17.0, color = color)
    }

    fun junction(x: Double, y: Double) {
        p.fill(p.circle(x, y, 3.5), StageColors.copper)
    }
}
