package at.melratec.pro.lernbilder

import android.graphics.Path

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
    fun line(x0: Double, y0: Double, x1: Double, y1: Double): Path = painter.line(x0, y0, x1, y1)
    fun stroke(path: Path, color: Int, width: Double) = painter.stroke(path, color, width)
}

/** Grid behind the circuit canvas, spaced with the viewport's zoom and shifted with its pan. */
val workbenchGrid: WorkbenchGrid.() -> Unit = GridStage@{
    // Below zoom 0.4 no grid is drawn. From 0.4 to 0.8 the minor lines fade in from alpha 0 to
    // 0.32.
    if (zoom < 0.4) return@GridStage
    val minor = 25.0 * zoom
    val major = 125.0 * zoom
    val ox = ((-viewportX / zoom).mod(minor))
    val oy = ((-viewportY / zoom).mod(minor))
    val minorColor = StageColors.alpha(StageColors.nightInk, ((zoom - 0.4) / 0.4).coerceIn(0.0, 1.0) * 0.32)
    var x = ox
    while (x < width) { stroke(line(x, 0.0, x, height), minorColor, 1.0); x += minor }
    var y = oy
    while (y < height) { stroke(line(0.0, y, width, y), minorColor, 1.0); y += minor }
    val majorColor = StageColors.alpha(StageColors.nightInk, 0.6 + zoom * 0.35)
    // The pan taken modulo the major spacing falls on a minor line, so major lines start there, on
    // every fifth minor line.
    x = (-viewportX / zoom).mod(major)
    while (x < width) { stroke(line(x, 0.0, x, height), majorColor, 1.4); x += major }
    y = (-viewportY / zoom).mod(major)
    while (y < height) { stroke(line(0.0, y, width, y), majorColor, 1.4); y += major }
}
