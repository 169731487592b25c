/*
 * The circuit drawing surface of the workshop. It draws a WorkshopSnapshot through a
 * CircuitViewport: wires, junctions, one plain schematic symbol per part kind with its label and
 * value badge, lamp brightness, meter readings and current flow dots. Touches pan and pinch-zoom
 * the view, tap switches in the viewer, and in the editor select, move and connect parts; palette
 * tiles are dropped onto it by drag and drop. drawDocument uses plain Canvas calls only, so the
 * same drawing serves the SVG and PDF exports.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.view.DragEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import at.melratec.pro.lernbilder.StagePainter
import at.melratec.pro.lernbilder.WorkbenchGrid
import at.melratec.pro.lernbilder.workbenchGrid
import at.melratec.rechenkern.WBEndpoint
import at.melratec.rechenkern.WBKind
import at.melratec.rechenkern.WBNumberFormat
import at.melratec.rechenkern.WBPart
import at.melratec.rechenkern.WBPoint
import at.melratec.rechenkern.WorkbenchGeometry
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin

class CircuitCanvas @JvmOverloads constructor(context: Context, private val dark: Boolean = false) : View(context) {
    private val theme = Design(context)
    private val density = resources.displayMetrics.density
    /**
     * Maps document units to screen pixels. Its scale is pixels per document unit with the density
     * already included, and x and y are the screen offsets.
     */
    private val viewport = CircuitViewport(density.toDouble())
    private val painter = StagePainter()
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val clip = Path()
    private var snapshot: WorkshopSnapshot? = null
    /** Document the viewport was last fitted to; a new document is fitted once it has something to frame. */
    private var fittedID: String? = null
    /**
     * Flow-dot offset per wire ID. animate advances it, and show trims it to the wires still in
     * the document.
     */
    private val phases = mutableMapOf<String, Double>()
    private var editable = false
    private var paletteSymbol = false
    private var editsEnabled = true
    private var workbench = false
    private var flowTint: Int? = null
    /**
     * 0 leaves every corner square. Any non-zero value also leaves the value badges out of
     * drawDocument.
     */
    private var roundedEdges = 0
    private var reducedMotion = false
    /**
     * The editor reports selection, moves, new connections and dropped parts through these; the
     * viewer reports switch taps. A canvas that is not editable and has no onSwitch ignores
     * touches.
     */
    private var onSelection: () -> Unit = {}
    private var onMove: ((String, WBPoint) -> Unit)? = null
    private var onConnect: ((WBEndpoint, WBEndpoint) -> Unit)? = null
    private var onDropPart: ((WBKind, WBPoint) -> Unit)? = null
    private var onSwitch: ((String) -> Unit)? = null

    /** Day colours on white and no live state, for the SVG and PDF exports. */
    var print = false
        set(value) { field = value; invalidate() }

    /** Selected part or wire. */
    var selectedID: String? = null
        set(value) { field = value; invalidate() }

    fun setEditable(value: Boolean) { editable = value }
    fun setPaletteSymbol(value: Boolean) { paletteSymbol = value }
    fun setEditsEnabled(value: Boolean) { editsEnabled = value }
    fun setWorkbench(value: Boolean) { workbench = value; invalidate() }
    fun setFlowTint(value: Int) { flowTint = value; invalidate() }
    /** 1 rounds the top corners, 2 the left corners, to match the card that holds the canvas. */
    fun setRoundedEdges(value: Int) { roundedEdges = value; invalidate() }
    fun setReducedMotion(value: Boolean) { reducedMotion = value }
    fun setOnSelection(action: () -> Unit) { onSelection = action }
    fun setOnMove(action: (String, WBPoint) -> Unit) { onMove = action }
    fun setOnConnect(action: (WBEndpoint, WBEndpoint) -> Unit) { onConnect = action }
    fun setOnDropPart(action: (WBKind, WBPoint) -> Unit) { onDropPart = action }
    fun setOnSwitch(action: (String) -> Unit) { onSwitch = action }

    /**
     * Wires that no longer exist lose their phase. The viewport refits when the document ID
     * changes, and on every call for a palette tile, so other canvases keep the user's pan and
     * zoom while the same document updates.
     */
    fun show(value: WorkshopSnapshot) {
        snapshot = value
        phases.keys.retainAll(value.document.wires.map { it.id }.toSet())
        if (fittedID != value.document.id || paletteSymbol) fitNow()
        invalidate()
    }

    /** Slides the flow dots by dt seconds; with reduced motion they stay put. */
    fun animate(dt: Double) {
        val current = snapshot ?: return
        if (!reducedMotion) for (wire in current.document.wires) {
            val amps = current.current(wire) ?: continue
            // The sign of the current sets the direction. For example, -0.2 A moves the phase
            // backwards by speed(-0.2) * dt, and wires with no current keep their phase.
            phases[wire.id] = (phases[wire.id] ?: 0.0) + sign(amps) * CircuitFlowPoints.speed(amps) * dt
        }
        invalidate()
    }

    fun fit() { fitNow(); invalidate() }

    private fun fitNow() {
        val current = snapshot ?: return
        // Before layout there is nothing to fit to. fittedID is set only when viewport.fit reports
        // success, so a document it cannot frame yet is tried again on the next show or draw.
        if (width == 0 || height == 0) return
        // A palette tile is 74 x 42 dp: a small padding and half the content margin let its symbol fill
        // most of it, with room left for a ground drawn below its point.
        if (viewport.fit(current.document, width.toDouble(), height.toDouble(), (if (paletteSymbol) 4.0 else 40.0) * density, if (paletteSymbol) 45.0 else 90.0)) fittedID = current.document.id
    }

    /** The document point under the middle of the view, where a tapped palette part goes. */
    fun centerPoint(): WBPoint = viewport.document(width / 2.0, height / 2.0).let { WBPoint(it.x.roundToInt(), it.y.roundToInt()) }

    /** Points of the page per document unit once the document is drawn at the view's density. */
    fun printScale(): Float = (viewport.scale / density).toFloat()

    /** The editor keeps the user's pan and zoom when its area changes size; other canvases refit. */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { if (fittedID == null || !editable) fitNow() }

    /**
     * print is checked before dark, so an export from a night canvas uses the fixed day colours.
     */
    private val ink get() = when { print -> Color.rgb(23, 35, 51); dark -> Design.nightInk; else -> theme.ink }
    private val muted get() = when { print -> Color.rgb(88, 102, 124); dark -> Design.nightMuted; else -> theme.muted }
    private val paper get() = when { print -> Color.WHITE; dark -> Design.night; else -> theme.background }
    private val tint get() = flowTint ?: if (dark) Design.lime else theme.accent

    private fun screen(p: WBPoint): PointF = viewport.screen(p).let { PointF(it.x.toFloat(), it.y.toFloat()) }
    private fun ports(part: WBPart): List<PointF> = part.pinIDs.indices.map { screen(WorkbenchGeometry.port(part, it)) }

    /** Screen box of a part: its ports and centre, widened by 14 document units. */
    private fun body(part: WBPart): RectF {
        val points = ports(part) + screen(part.position)
        // The margin grows with zoom: at scale 2 the box widens by 28 px on each side.
        val margin = (14 * viewport.scale).toFloat()
        return RectF(points.minOf { it.x } - margin, points.minOf { it.y } - margin, points.maxOf { it.x } + margin, points.maxOf { it.y } + margin)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        if (roundedEdges != 0) {
            val r = 18 * density
            // The eight radii are x,y pairs starting at the top-left corner and going clockwise. 1
            // rounds the top-left and top-right corners; any other value rounds the top-left and
            // bottom-left corners.
            val radii = if (roundedEdges == 1) floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f) else floatArrayOf(r, r, 0f, 0f, 0f, 0f, r, r)
            clip.reset()
            clip.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radii, Path.Direction.CW)
            canvas.clipPath(clip)
        }
        canvas.drawColor(paper)
        // The grid appears only on the workbench or in the editor, and never in a print.
        if ((workbench || editable) && !print) {
            painter.begin(canvas)
            WorkbenchGrid(painter, width.toDouble(), height.toDouble(), viewport.scale, viewport.x, viewport.y).workbenchGrid()
        }
        drawDocument(canvas)
        // Drawn after the document, so the selection and the pin dots lie on top of it.
        if (!print) drawInteraction(canvas)
        canvas.restore()
    }

    /** Draws wires, junctions, flow dots, parts, net labels and badges with the current viewport. */
    fun drawDocument(canvas: Canvas) {
        val current = snapshot ?: return
        // An export can call this without onDraw having run, so a document not yet fitted is
        // fitted here.
        if (fittedID != current.document.id) fitNow()
        val doc = current.document
        val u = viewport.scale.toFloat()
        // Wires are 2 document units wide but never thinner than 1 px. The path effect is cleared
        // because this one Paint serves every stroke.
        stroke.strokeWidth = max(1f, 2f * u)
        stroke.pathEffect = null
        for (wire in doc.wires) {
            stroke.color = if (!print && current.active(wire)) tint else ink
            polyline(canvas, wire.points)
        }
        fill.color = ink
        doc.junctions.forEach { val p = screen(it.position); canvas.drawCircle(p.x, p.y, max(2f, 4f * u), fill) }
        if (!print && !paletteSymbol) {
            fill.color = tint
            for (wire in doc.wires) {
                val amps = current.current(wire) ?: continue
                CircuitFlowPoints.positions(wire.points, amps, phases[wire.id] ?: 0.0, viewport.scale).forEach {
                    // Flow positions come in document units and are mapped with the viewport's
                    // scale and offset directly. The dots stay 2.6 dp at any zoom.
                    canvas.drawCircle((it.x * viewport.scale + viewport.x).toFloat(), (it.y * viewport.scale + viewport.y).toFloat(), 2.6f * density, fill)
                }
            }
        }
        // The same sorted list sets the order of the badges below, so earlier parts claim free
        // sides first.
        val parts = doc.parts.sortedWith(PartLabelComparator())
        parts.forEach { part(canvas, current, it, u) }
        doc.netLabels.forEach { val p = screen(doc.point(it.endpoint)); letter(canvas, it.name, p.x, p.y - 10 * u, 12f * u) }
        if (paletteSymbol || roundedEdges != 0) return
        // Every part body starts out occupied, so badges avoid all parts. Each badge that is
        // placed is appended, and the next badge avoids it too.
        val occupied = parts.map(::body).toMutableList()
        parts.forEach { badge(canvas, current, it, occupied) }
    }

    private fun polyline(canvas: Canvas, points: List<WBPoint>) {
        points.zipWithNext { a, b -> val p = screen(a); val q = screen(b); canvas.drawLine(p.x, p.y, q.x, q.y, stroke) }
    }

    private fun part(canvas: Canvas, current: WorkshopSnapshot, part: WBPart, u: Float) {
        val kind = part.kind
        val ports = ports(part)
        stroke.color = ink
        stroke.strokeWidth = max(1f, 2f * u)
        // The first matching case wins. A relay needs at least eight ports and a changeover needs
        // three. Any other two-port part goes to twoPin. The rest become a box, inset a quarter on
        // each side, wired to every port and marked with the kind's prefix or "?".
        when {
            kind == WBKind.reference -> ground(canvas, screen(part.position), u)
            kind == WBKind.changeover && ports.size >= 3 -> contact(canvas, ports[0], ports[1], ports[2], part.switchPosition == 2)
            kind == WBKind.relay && ports.size >= 8 -> {
                twoPin(canvas, WBKind.resistor, ports[0], ports[1], u, part, current)
                // Both contact sets follow the relay's live contact state. When the frame has no
                // entry for the relay, they follow its initial contact.
                val closed = current.frame.relays[part.id]?.contactClosed ?: part.initialContact
                contact(canvas, ports[2], ports[3], ports[4], closed)
                contact(canvas, ports[5], ports[6], ports[7], closed)
            }
            ports.size == 2 -> twoPin(canvas, kind, ports[0], ports[1], u, part, current)
            else -> {
                val box = body(part)
                ports.forEach { canvas.drawLine(it.x, it.y, box.centerX(), box.centerY(), stroke) }
                box.inset(box.width() / 4, box.height() / 4)
                fill.color = paper; canvas.drawRect(box, fill); canvas.drawRect(box, stroke)
                letter(canvas, kind?.prefix ?: "?", box.centerX(), box.centerY(), 12f * u)
            }
        }
    }

    /** A changeover contact: the blade leaves the common terminal towards the first or second contact. */
    private fun contact(canvas: Canvas, common: PointF, first: PointF, second: PointF, toSecond: Boolean) {
        // Takes the centroid of the three terminals. Each inner point lies 45 % of the way from
        // the centroid towards its terminal.
        val mx = (common.x + first.x + second.x) / 3; val my = (common.y + first.y + second.y) / 3
        fun inner(p: PointF) = PointF(mx + (p.x - mx) * 0.45f, my + (p.y - my) * 0.45f)
        val c = inner(common); val a = inner(first); val b = inner(second)
        listOf(common to c, first to a, second to b).forEach { (from, to) -> canvas.drawLine(from.x, from.y, to.x, to.y, stroke) }
        val target = if (toSecond) b else a
        canvas.drawLine(c.x, c.y, target.x, target.y, stroke)
        // Only the two switched contacts get rings, each 1.5 stroke widths in radius.
        canvas.drawCircle(a.x, a.y, stroke.strokeWidth * 1.5f, stroke)
        canvas.drawCircle(b.x, b.y, stroke.strokeWidth * 1.5f, stroke)
    }

    private fun ground(canvas: Canvas, p: PointF, u: Float) {
        canvas.drawLine(p.x, p.y, p.x, p.y + 10 * u, stroke)
        for (i in 0..2) {
            // Draws three bars, 24, 16 and 8 u wide, at 10, 15 and 20 u below the point.
            val half = (12 - 4 * i) * u
            canvas.drawLine(p.x - half, p.y + (10 + 5 * i) * u, p.x + half, p.y + (10 + 5 * i) * u, stroke)
        }
    }

    private fun letter(canvas: Canvas, value: String, x: Float, y: Float, size: Float) {
        label.color = ink
        label.textSize = size
        label.isFakeBoldText = true
        // drawText places text on its baseline, so shifting it down by 0.35 of the size centres
        // capitals near y.
        canvas.drawText(value, x, y + size * 0.35f, label)
    }

    /**
     * Draws a two-terminal symbol along the line from its first to its second port: the canvas is
     * turned so the first port lies at (0, -h) and the second at (0, h).
     */
    private fun twoPin(canvas: Canvas, kind: WBKind?, from: PointF, to: PointF, u: Float, part: WBPart, current: WorkshopSnapshot) {
        val h = hypot(to.x - from.x, to.y - from.y) / 2
        val mx = (from.x + to.x) / 2; val my = (from.y + to.y) / 2
        canvas.save()
        canvas.translate(mx, my)
        // The angle from the first port to the second, minus 90°, turns the local +y axis towards
        // the second port.
        canvas.rotate((atan2(to.y - from.y, to.x - from.x) * 180 / PI).toFloat() - 90f)
        fun lead(reach: Float) {
            // Leads end reach * u from the centre, capped at h. When the ports sit closer together
            // than the symbol, the leads shrink to nothing.
            val b = min(reach * u, h)
            canvas.drawLine(0f, -h, 0f, -b, stroke); canvas.drawLine(0f, b, 0f, h, stroke)
        }
        fun ring(r: Float) { fill.color = paper; canvas.drawCircle(0f, 0f, r * u, fill); canvas.drawCircle(0f, 0f, r * u, stroke) }
        when (kind) {
            WBKind.resistor -> {
                lead(16f)
                val box = RectF(-7 * u, -16 * u, 7 * u, 16 * u)
                fill.color = paper; canvas.drawRect(box, fill); canvas.drawRect(box, stroke)
            }
            WBKind.capacitor -> {
                lead(4f)
                canvas.drawLine(-14 * u, -4 * u, 14 * u, -4 * u, stroke); canvas.drawLine(-14 * u, 4 * u, 14 * u, 4 * u, stroke)
            }
            WBKind.voltage -> {
                lead(4f)
                canvas.drawLine(-15 * u, -4 * u, 15 * u, -4 * u, stroke)
                val thin = stroke.strokeWidth
                // The short plate is drawn twice as thick, and the width is restored afterwards
                // because the Paint is shared.
                stroke.strokeWidth = thin * 2
                canvas.drawLine(-7 * u, 4 * u, 7 * u, 4 * u, stroke)
                stroke.strokeWidth = thin
            }
            WBKind.acVoltage -> {
                lead(14f); ring(14f)
                val wave = Path()
                // 25 points trace one full sine period down 18 u, swinging 5 u to the side.
                for (i in 0..24) {
                    val y = (-9 + 18 * i / 24f) * u
                    val x = (5 * sin(i / 24.0 * 2 * PI)).toFloat() * u
                    if (i == 0) wave.moveTo(x, y) else wave.lineTo(x, y)
                }
                canvas.drawPath(wave, stroke)
            }
            WBKind.lamp -> {
                lead(12f)
                val glow = current.frame.lamps[part.id]?.brightness ?: 0.0
                // At brightness 0.5 the halo has radius 18 u and alpha 45. The ring then covers
                // the centre with paper, and the disc is refilled at alpha 127. A print shows no
                // glow.
                if (glow > 0 && !print) {
                    fill.color = Color.argb((90 * glow).toInt(), 255, 214, 79)
                    canvas.drawCircle(0f, 0f, (12 + 12 * glow).toFloat() * u, fill)
                }
                ring(12f)
                if (glow > 0 && !print) { fill.color = Color.argb((255 * glow).toInt(), 255, 214, 79); canvas.drawCircle(0f, 0f, 12 * u, fill) }
                val d = 8.5f * u
                canvas.drawLine(-d, -d, d, d, stroke); canvas.drawLine(-d, d, d, -d, stroke)
            }
            WBKind.diode, WBKind.led -> {
                lead(8f)
                val triangle = Path().apply { moveTo(-9 * u, -8 * u); lineTo(9 * u, -8 * u); lineTo(0f, 8 * u); close() }
                fill.color = paper; canvas.drawPath(triangle, fill); canvas.drawPath(triangle, stroke)
                canvas.drawLine(-9 * u, 8 * u, 9 * u, 8 * u, stroke)
                if (kind == WBKind.led) for (i in 0..1) {
                    val y = (-4 + 7 * i) * u
                    canvas.drawLine(12 * u, y, 19 * u, y - 5 * u, stroke)
                    canvas.drawLine(19 * u, y - 5 * u, 15 * u, y - 5 * u, stroke)
                }
            }
            WBKind.switchDevice, WBKind.pushButton, WBKind.stopButton -> {
                lead(10f)
                canvas.drawCircle(0f, -10 * u, stroke.strokeWidth, stroke)
                canvas.drawCircle(0f, 10 * u, stroke.strokeWidth, stroke)
                // A closed contact draws a straight blade; an open one tilts the blade towards (11
                // u, 7 u).
                if (part.switchState) canvas.drawLine(0f, -10 * u, 0f, 10 * u, stroke)
                else canvas.drawLine(0f, -10 * u, 11 * u, 7 * u, stroke)
                // Push and stop buttons add a plunger from the blade's middle to a bar at 17 u. At
                // rest the blade's middle lies at (5.5 u, -1.5 u).
                if (kind != WBKind.switchDevice) {
                    canvas.drawLine(if (part.switchState) 0f else 5.5f * u, if (part.switchState) 0f else -1.5f * u, 17 * u, 0f, stroke)
                    canvas.drawLine(17 * u, -5 * u, 17 * u, 5 * u, stroke)
                }
            }
            WBKind.voltmeter, WBKind.ammeter, WBKind.scope -> {
                lead(13f); ring(13f)
                if (kind == WBKind.scope) {
                    val wave = Path()
                    for (i in 0..24) {
                        val x = (-8 + 16 * i / 24f) * u
                        val y = (-5 * sin(i / 24.0 * 2 * PI)).toFloat() * u
                        if (i == 0) wave.moveTo(x, y) else wave.lineTo(x, y)
                    }
                    canvas.drawPath(wave, stroke)
                }
            }
            else -> {
                lead(14f)
                val box = RectF(-10 * u, -14 * u, 10 * u, 14 * u)
                fill.color = paper; canvas.drawRect(box, fill); canvas.drawRect(box, stroke)
            }
        }
        canvas.restore()
        // Drawn after the restore, so the letter stays upright at any angle of the part.
        if (kind == WBKind.voltmeter || kind == WBKind.ammeter) letter(canvas, if (kind == WBKind.voltmeter) "V" else "A", mx, my, 14f * u)
    }

    /**
     * Places the label and value of a part beside it, on the side that overlaps the fewest parts
     * and badges already placed, nearest to the part on a tie.
     */
    private fun badge(canvas: Canvas, current: WorkshopSnapshot, part: WBPart, occupied: MutableList<RectF>) {
        val kind = part.kind
        val value = when {
            // A print leaves meter readings empty. A relay shows only the first field of its
            // parameter text.
            kind?.isMeter == true -> if (print) "" else current.meter(part)
            kind == WBKind.relay -> parameter(part).substringBefore(" · ")
            else -> parameter(part)
        }
        // On screen the size is 11 document units clamped to 9..13 dp. For example, at scale 1.5
        // and density 2 that gives 16.5 px, which is raised to 18 px.
        val size = if (print) 10f * viewport.scale.toFloat() else (11f * viewport.scale.toFloat()).coerceIn(9f * density, 13f * density)
        label.textSize = size
        label.isFakeBoldText = true
        val name = label.measureText(part.label)
        label.isFakeBoldText = false
        // The width is the wider line plus one text size of padding. The height is 1.4 sizes for
        // the name alone and 2.6 for two lines.
        val width = max(name, label.measureText(value)) + size
        val height = size * (if (value.isEmpty()) 1.4f else 2.6f)
        val box = body(part)
        val gap = 4 * density
        // The candidates are right, left, above and below. The sort is stable, so this order
        // settles any ties the comparators leave.
        val candidates = listOf(
            RectF(box.right + gap, box.centerY() - height / 2, box.right + gap + width, box.centerY() + height / 2),
            RectF(box.left - gap - width, box.centerY() - height / 2, box.left - gap, box.centerY() + height / 2),
            RectF(box.centerX() - width / 2, box.top - gap - height, box.centerX() + width / 2, box.top - gap),
            RectF(box.centerX() - width / 2, box.bottom + gap, box.centerX() + width / 2, box.bottom + gap + height),
        )
        // RectF compares by value, so this drops the part's own body and any other body with the
        // same coordinates.
        val others = occupied.filter { it != box }
        // The first candidate has the least padded overlap; when overlaps tie, the one whose
        // centre is nearest the part comes first.
        val place = candidates.sortedWith(BadgeNearestComparator(BadgeOverlapComparator(others), PointF(box.centerX(), box.centerY()))).first()
        occupied += place
        if (!print) {
            // Keeps the paper's RGB and sets the alpha to 0xD0, so the badge partly covers what
            // lies beneath it.
            fill.color = (paper and 0x00FFFFFF) or 0xD0000000.toInt()
            canvas.drawRoundRect(place, size / 2, size / 2, fill)
        }
        label.color = ink
        label.isFakeBoldText = true
        canvas.drawText(part.label, place.centerX(), place.top + size * 1.05f, label)
        if (value.isNotEmpty()) {
            label.isFakeBoldText = false
            // A meter's value is drawn in the tint only while the frame holds a reading for it.
            label.color = if (kind?.isMeter == true && current.frame.readings[part.id] != null) tint else muted
            canvas.drawText(value, place.centerX(), place.top + size * 2.2f, label)
        }
    }

    /** Selection outline, pin dots and the wire being drawn; never part of an export. */
    private fun drawInteraction(canvas: Canvas) {
        val current = snapshot ?: return
        val doc = current.document
        stroke.color = theme.accent
        stroke.strokeWidth = 2 * density
        selectedID?.let { id ->
            doc.part(id)?.let { canvas.drawRoundRect(body(it), 6 * density, 6 * density, stroke) }
            // A selected wire is traced again at 4 dp over its normal stroke.
            doc.wires.firstOrNull { it.id == id }?.let { stroke.strokeWidth = 4 * density; polyline(canvas, it.points) }
        }
        if (!editable) return
        fill.color = theme.accent
        doc.parts.forEach { part -> ports(part).forEach { canvas.drawCircle(it.x, it.y, 3 * density, fill) } }
        val start = connectFrom
        // While connecting, a line runs from the start endpoint to the finger.
        if (start != null && dragging) {
            val p = screen(doc.point(start))
            stroke.strokeWidth = 2 * density
            canvas.drawLine(p.x, p.y, lastX, lastY, stroke)
        }
        val moving = movingID
        if (moving != null && dragging) doc.part(moving)?.let {
            stroke.strokeWidth = 1.5f * density
            // The outline follows the finger by the drag distance; the part itself moves only on
            // release.
            canvas.drawRoundRect(body(it).apply { offset(lastX - downX, lastY - downY) }, 6 * density, 6 * density, stroke)
        }
    }

    // Gestures -----------------------------------------------------------------------------

    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false
    private var scaling = false
    /**
     * connectFrom is set when a press lands on a pin, and movingID when it lands on a part body
     * away from any pin. With neither set, a drag pans.
     */
    private var connectFrom: WBEndpoint? = null
    private var movingID: String? = null
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Zooms about the pinch focus, so the point under the fingers stays in place.
            viewport.zoom(detector.scaleFactor.toDouble(), detector.focusX.toDouble(), detector.focusY.toDouble())
            invalidate()
            return true
        }
    })

    private fun pinAt(x: Float, y: Float): WBEndpoint? {
        val doc = snapshot?.document ?: return null
        var best: WBEndpoint? = null
        // Within 15 document units, at most 18 dp, so a zoomed-out part can still be dragged by its body.
        var distance = min(18 * density, 15 * viewport.scale.toFloat())
        for (part in doc.parts) ports(part).forEachIndexed { index, p ->
            val d = hypot(p.x - x, p.y - y)
            if (d < distance) { distance = d; best = WBEndpoint.pin(part.id, part.pinIDs[index]) }
        }
        // Junctions compete against the distance the pins left, so a junction wins only when it is
        // strictly nearer.
        doc.junctions.forEach { val p = screen(it.position); val d = hypot(p.x - x, p.y - y); if (d < distance) { distance = d; best = WBEndpoint.junction(it.id) } }
        return best
    }

    /**
     * When bodies overlap, the last match in document order wins.
     */
    private fun partAt(x: Float, y: Float): WBPart? =
        snapshot?.document?.parts?.lastOrNull { part -> body(part).contains(x, y) }

    private fun wireAt(x: Float, y: Float): String? = snapshot?.document?.wires?.firstOrNull { wire ->
        wire.points.zipWithNext().any { (a, b) ->
            val p = screen(a); val q = screen(b)
            val length = hypot(q.x - p.x, q.y - p.y)
            // t projects the touch onto the segment and is clamped to its ends; a zero-length
            // segment uses its start point. A hit must lie within 10 dp.
            val t = if (length == 0f) 0f else (((x - p.x) * (q.x - p.x) + (y - p.y) * (q.y - p.y)) / (length * length)).coerceIn(0f, 1f)
            hypot(p.x + t * (q.x - p.x) - x, p.y + t * (q.y - p.y) - y) < 10 * density
        }
    }?.id

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches are ignored in prints, palette tiles, before a snapshot exists, and on a viewer
        // with no switch handler.
        if (print || paletteSymbol || snapshot == null || (!editable && onSwitch == null)) return false
        scaler.onTouchEvent(event)
        // scaling stays set until the next ACTION_DOWN, so lifting the fingers after a pinch
        // neither selects nor connects.
        if (event.pointerCount > 1 || scaler.isInProgress) { scaling = true; return true }
        val x = event.x; val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops an enclosing scroll view from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                downX = x; downY = y; lastX = x; lastY = y
                dragging = false; scaling = false
                // With edits off the editor can still pan and select, but it cannot connect or
                // move.
                val edits = editable && editsEnabled
                connectFrom = if (edits) pinAt(x, y) else null
                movingID = if (edits && connectFrom == null) partAt(x, y)?.id else null
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && hypot(x - downX, y - downY) > slop) dragging = true
                // Pans by the step since the last event, not since the press.
                if (dragging && !scaling && connectFrom == null && movingID == null) viewport.pan((x - lastX).toDouble(), (y - lastY).toDouble())
                lastX = x; lastY = y
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                lastX = x; lastY = y
                if (!scaling) release(x, y)
                connectFrom = null; movingID = null; dragging = false
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> { connectFrom = null; movingID = null; dragging = false; invalidate() }
        }
        return true
    }

    private fun release(x: Float, y: Float) {
        val from = connectFrom
        val moving = movingID
        if (dragging && from != null) {
            // A drag that ends on no pin, or on its own start endpoint, connects nothing.
            pinAt(x, y)?.takeIf { it != from }?.let { onConnect?.invoke(from, it) }
            return
        }
        if (dragging && moving != null) {
            // The pixel drag is divided by the scale, rounded and snapped. For example, 60 px at
            // scale 2 gives 30 units before snapping. The part is selected even when the snapped
            // delta is zero.
            val delta = WorkbenchEditing.snap(WBPoint(((x - downX) / viewport.scale).roundToInt(), ((y - downY) / viewport.scale).roundToInt()))
            selectedID = moving
            onSelection()
            if (delta != WBPoint()) onMove?.invoke(moving, delta)
            return
        }
        // A pan ends without changing the selection.
        if (dragging) return
        val part = partAt(x, y)
        if (!editable) {
            // In the viewer only taps on switch kinds do anything.
            if (part?.kind?.isSwitch == true) onSwitch?.invoke(part.id)
            return
        }
        // A part is chosen before a wire; a tap on empty space clears the selection.
        selectedID = part?.id ?: wireAt(x, y)
        onSelection()
    }

    override fun onDragEvent(event: DragEvent): Boolean = when (event.action) {
        // Drags are accepted only in the editor with a WBKind as local state. A drop places the
        // part at the rounded document point only while edits are enabled; either way the drop
        // counts as handled.
        DragEvent.ACTION_DRAG_STARTED -> editable && event.localState is WBKind
        DragEvent.ACTION_DROP -> {
            val kind = event.localState as? WBKind
            if (kind != null && editsEnabled) {
                val p = viewport.document(event.x.toDouble(), event.y.toDouble())
                onDropPart?.invoke(kind, WBPoint(p.x.roundToInt(), p.y.roundToInt()))
            }
            true
        }
        else -> true
    }

    companion object {
        /** The part's values in words: switch states, or each parameter field in its base unit. */
        fun parameter(part: WBPart): String = when (part.kind) {
            WBKind.switchDevice -> if (part.closed) "geschlossen" else "offen"
            WBKind.pushButton, WBKind.stopButton -> if (part.pressed) "gedrückt" else "nicht gedrückt"
            WBKind.changeover -> "Stellung ${part.switchPosition}"
            else -> runCatching { WorkshopParameterFields.fields(part.kind) }.getOrDefault(emptyList()).mapNotNull { field ->
                val unit = field.units.firstOrNull { it.scale == 1.0 }?.symbol ?: field.units.firstOrNull()?.symbol?.drop(1) ?: ""
                (part.parameters[field.id] as? Number)?.let { WBNumberFormat.value(it.toDouble(), unit) }
            }.joinToString(" · ")
        }
    }
}
