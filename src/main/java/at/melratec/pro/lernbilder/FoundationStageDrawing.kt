/*
 * Draws reusable lesson primitives: arrows, point charges, badges, magnets, capacitor, resistor
 * and diode symbols, labelled axes and sampled curves. Each method turns coordinates into shapes
 * through p and passes them straight to its stroke, fill, text or chip calls. No state is kept
 * between calls, so later calls simply paint over earlier ones. Diode and axes reuse arrow.
 */
package at.melratec.pro.lernbilder

import kotlin.math.cos
import kotlin.math.sin

internal class FoundationStageDrawing(val p: StagePainter) {
    fun arrow(x0: Double, y0: Double, x1: Double, y1: Double, color: Int = StageColors.lime, width: Double = 3.0) {
        val dx = x1 - x0
        val dy = y1 - y0
        val length = kotlin.math.hypot(dx, dy)
        // Near-zero vectors are skipped because atan2 would give no usable direction for the head.
        if (length <= 0.1) return
        p.stroke(p.line(x0, y0, x1, y1), color, width)
        // The head is two 9-unit barbs swept back from the tip at 0.5 rad either side of the
        // shaft. They are passed as one three-point line so the tip joins both. A rightward arrow
        // (angle 0) puts the barbs at x1 − 7.9, y1 ± 4.3.
        val angle = kotlin.math.atan2(dy, dx)
        val head = 9.0
        p.stroke(
            p.line(
                x1 - cos(angle - 0.5) * head,
                y1 - sin(angle - 0.5) * head,
                x1,
                y1,
                x1 - cos(angle + 0.5) * head,
                y1 - sin(angle + 0.5) * head,
            ),
            color,
            width,
        )
    }

    fun charge(x: Double, y: Double, positive: Boolean, radius: Double = 15.0) {
        val color = if (positive) StageColors.proton else StageColors.electron
        // The fill at 18 % of the sign colour goes first, with the full-colour ring and sign on
        // top. Positive uses the proton colour and negative the electron colour.
        p.fill(p.circle(x, y, radius), StageColors.alpha(color, 0.18))
        p.stroke(p.circle(x, y, radius), color, 2.0)
        p.text(if (positive) "+" else "−", x, y, radius * 1.1, color = color)
    }

    fun badge(text: String, y: Double, color: Int = StageColors.lime, width: Double = 280.0) {
        // Horizontal position is fixed at 200, so only y and width vary between badges.
        p.chip(text, 200.0, y, width, color, 1.0)
    }

    fun number(value: Double, digits: Int = 2): String =
        stageNumber(value, digits)

    fun magnet(x: Double, y: Double, width: Double, height: Double = 36.0, northLeft: Boolean = true) {
        val left = if (northLeft) StageColors.proton else StageColors.electron
        val right = if (northLeft) StageColors.electron else StageColors.proton
        // Each half is width/2 wide and tinted at 30 %, and the outline goes on after both fills.
        // The pole letters sit at the quarter points: width 120 at x 0 puts them at 30 and 90.
        p.fill(p.rect(x, y, width / 2.0, height, 3.0), StageColors.alpha(left, 0.30))
        p.fill(p.rect(x + width / 2.0, y, width / 2.0, height, 3.0), StageColors.alpha(right, 0.30))
        p.stroke(p.rect(x, y, width, height, 3.0), StageColors.nightInk, 1.5)
        p.text(if (northLeft) "N" else "S", x + width / 4.0, y + height / 2.0, 19.0, color = left)
        p.text(if (northLeft) "S" else "N", x + 3.0 * width / 4.0, y + height / 2.0, 19.0, color = right)
    }

    fun capacitor(x: Double, y: Double, horizontal: Boolean = true) {
        if (horizontal) {
            // Leads stop 10 units from the centre, leaving a 20-unit gap between two 48-unit
            // plates. The vertical branch is the same figure turned.
            p.stroke(p.line(x - 42.0, y, x - 10.0, y), StageColors.copper, 3.0)
            p.stroke(p.line(x + 10.0, y, x + 42.0, y), StageColors.copper, 3.0)
            p.stroke(p.line(x - 10.0, y - 24.0, x - 10.0, y + 24.0), StageColors.nightInk, 4.0)
            p.stroke(p.line(x + 10.0, y - 24.0, x + 10.0, y + 24.0), StageColors.nightInk, 4.0)
        } else {
            p.stroke(p.line(x, y - 42.0, x, y - 10.0), StageColors.copper, 3.0)
            p.stroke(p.line(x, y + 10.0, x, y + 42.0), StageColors.copper, 3.0)
            p.stroke(p.line(x - 24.0, y - 10.0, x + 24.0, y - 10.0), StageColors.nightInk, 4.0)
            p.stroke(p.line(x - 24.0, y + 10.0, x + 24.0, y + 10.0), StageColors.nightInk, 4.0)
        }
    }

    fun resistor(x: Double, y: Double, label: String = "R") {
        p.stroke(p.line(x - 45.0, y, x - 24.0, y), StageColors.copper, 3.0)
        p.stroke(p.line(x + 24.0, y, x + 45.0, y), StageColors.copper, 3.0)
        // The body spans ±24 by ±12 around the centre, and its fill covers anything already drawn
        // there. The label sits 28 above the centre.
        p.fill(p.rect(x - 24.0, y - 12.0, 48.0, 24.0, 2.0), StageColors.night)
        p.stroke(p.rect(x - 24.0, y - 12.0, 48.0, 24.0, 2.0), StageColors.nightInk, 2.5)
        p.text(label, x, y - 28.0, 14.0)
    }

    fun diode(x: Double, y: Double, led: Boolean = false) {
        p.stroke(p.line(x - 50.0, y, x - 16.0, y), StageColors.copper, 3.0)
        p.stroke(p.line(x + 18.0, y, x + 50.0, y), StageColors.copper, 3.0)
        // The triangle runs from x − 16 to its apex at x + 18, where the bar sits. So the A label
        // is on the left lead and the K label on the right.
        val triangle = p.path().apply {
            moveTo((x - 16.0).toFloat(), (y - 20.0).toFloat())
            lineTo((x + 18.0).toFloat(), y.toFloat())
            lineTo((x - 16.0).toFloat(), (y + 20.0).toFloat())
            close()
        }
        p.stroke(triangle, StageColors.nightInk, 2.5)
        p.stroke(p.line(x + 18.0, y - 22.0, x + 18.0, y + 22.0), StageColors.nightInk, 3.0)
        p.text("A", x - 43.0, y + 32.0, 15.0, color = StageColors.proton)
        p.text("K", x + 43.0, y + 32.0, 15.0, color = StageColors.electron)
        if (led) {
            arrow(x + 1.0, y - 30.0, x + 25.0, y - 54.0, StageColors.amber, 2.0)
            arrow(x + 16.0, y - 22.0, x + 40.0, y - 46.0, StageColors.amber, 2.0)
        }
    }

    fun axes(
        x: Double = 60.0,
        y: Double = 300.0,
        width: Double = 280.0,
        height: Double = 190.0,
        xLabel: String,
        yLabel: String,
    ) {
        // Screen y grows downward, so the vertical axis runs toward y − height.
        arrow(x, y, x + width, y, StageColors.alpha(StageColors.nightInk, 0.60), 1.5)
        arrow(x, y, x, y - height, StageColors.alpha(StageColors.nightInk, 0.60), 1.5)
        p.text(xLabel, x + width, y + 22.0, 12.0, anchor = Anchor.TRAILING)
        p.text(yLabel, x, y - height - 18.0, 13.0, anchor = Anchor.LEADING)
    }

    fun curve(
        from: Double,
        to: Double,
        samples: Int = 80,
        color: Int,
        point: (Double) -> Pair<Double, Double>,
    ) {
        val path = p.path()
        // Visits samples + 1 values so both ends are included; from 0 to 1 with 80 samples steps
        // by 0.0125. The first point starts the path and the whole curve is stroked once.
        for (sample in 0..samples) {
            val value = from + (to - from) * sample / samples
            val (x, y) = point(value)
            if (sample == 0) path.moveTo(x.toFloat(), y.toFloat()) else path.lineTo(x.toFloat(), y.toFloat())
        }
        p.stroke(path, color, 2.7)
    }
}
