/*
 * PoolPath is an Android Path that can also carry a description of a circle (circle, cx, cy, r) or
 * an oval (ovalShape, ovalBounds). Callers set these fields, and readers can trust them only while
 * the matching flag is true. Every overridden mutator first calls plain() and only then delegates
 * to the native Path. As a result, any change to the geometry, fill type or contents leaves the
 * native path as the only source of truth. Because the clearing happens first, the flags are
 * already false even if the native call does not complete.
 */
package at.melratec.pro.lernbilder

import android.graphics.Matrix
import android.graphics.Path
import android.graphics.RectF

/**
 * Mutables [Path] mit optionaler Form-Meta.
 *
 * Ein Kreis bzw. Oval kann als Meta ([circle]/[ovalShape]) beschrieben werden. Jede
 * in-place-Mutation verwirft diese Meta über [plain], bevor sie an den nativen Pfad
 * weitergereicht wird; ab dann gilt nur noch der echte Pfad.
 */
internal class PoolPath : Path() {
    /** Kreis-Meta: Mittelpunkt ([cx], [cy]) und Radius [r]. */
    var circle: Boolean = false
        internal set
    /**
     * cx, cy and r are meaningful only while circle is true. plain() clears the flag but leaves
     * these values as they were, so stale numbers can remain after a mutation.
     */
    var cx: Float = 0f
        internal set
    var cy: Float = 0f
        internal set
    var r: Float = 0f
        internal set

    /** Oval-Meta: Umriss in [ovalBounds]. */
    internal val ovalBounds = RectF()
    /**
     * ovalBounds is a fixed RectF that is changed in place, and its contents describe the shape
     * only while this flag is true. Like the circle fields, the rectangle is not cleared by
     * plain().
     */
    internal var ovalShape: Boolean = false

    /** Löscht alle Meta-Formen. */
    internal fun plain() {
        // plain() resets only the two flags. It is idempotent, so repeated mutations cost nothing
        // extra.
        circle = false
        ovalShape = false
    }

    // ── Destruktive Mutationen: plain() läuft VOR super ─────────────
    override fun reset() { plain(); super.reset() }
    override fun rewind() { plain(); super.rewind() }
    override fun set(src: Path) { plain(); super.set(src) }
    /**
     * Fill-type changes count as mutations too, so an inverse-filled circle is no longer reported
     * as a circle.
     */
    override fun setFillType(ft: Path.FillType) { plain(); super.setFillType(ft) }
    override fun toggleInverseFillType() { plain(); super.toggleInverseFillType() }
    /**
     * Running plain() before super means the meta is already dropped even when the native call
     * does not complete.
     */
    override fun moveTo(x: Float, y: Float) { plain(); super.moveTo(x, y) }
    override fun rMoveTo(dx: Float, dy: Float) { plain(); super.rMoveTo(dx, dy) }
    override fun lineTo(x: Float, y: Float) { plain(); super.lineTo(x, y) }
    override fun rLineTo(dx: Float, dy: Float) { plain(); super.rLineTo(dx, dy) }
    override fun quadTo(x1: Float, y1: Float, x2: Float, y2: Float) { plain(); super.quadTo(x1, y1, x2, y2) }
    override fun rQuadTo(dx1: Float, dy1: Float, dx2: Float, dy2: Float) { plain(); super.rQuadTo(dx1, dy1, dx2, dy2) }
    override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        plain(); super.cubicTo(x1, y1, x2, y2, x3, y3)
    }

    override fun rCubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        plain(); super.rCubicTo(x1, y1, x2, y2, x3, y3)
    }

    override fun arcTo(oval: RectF, startAngle: Float, sweepAngle: Float, forceMoveTo: Boolean) {
        plain(); super.arcTo(oval, startAngle, sweepAngle, forceMoveTo)
    }

    override fun arcTo(oval: RectF, startAngle: Float, sweepAngle: Float) {
        plain(); super.arcTo(oval, startAngle, sweepAngle)
    }

    override fun arcTo(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        startAngle: Float,
        sweepAngle: Float,
        forceMoveTo: Boolean
    ) {
        plain(); super.arcTo(left, top, right, bottom, startAngle, sweepAngle, forceMoveTo)
    }

    override fun close() { plain(); super.close() }

    // add*-Operationen: die Meta wird verworfen, der native Pfad zeichnet.
    override fun addRect(rect: RectF, dir: Path.Direction) { plain(); super.addRect(rect, dir) }
    override fun addRect(left: Float, top: Float, right: Float, bottom: Float, dir: Path.Direction) {
        plain(); super.addRect(left, top, right, bottom, dir)
    }

    /**
     * addOval and addCircle discard the meta instead of recording it, so none of these overrides
     * ever sets a flag.
     */
    override fun addOval(oval: RectF, dir: Path.Direction) { plain(); super.addOval(oval, dir) }
    override fun addOval(left: Float, top: Float, right: Float, bottom: Float, dir: Path.Direction) {
        plain(); super.addOval(left, top, right, bottom, dir)
    }

    override fun addCircle(x: Float, y: Float, radius: Float, dir: Path.Direction) {
        plain(); super.addCircle(x, y, radius, dir)
    }

    override fun addArc(oval: RectF, startAngle: Float, sweepAngle: Float) {
        plain(); super.addArc(oval, startAngle, sweepAngle)
    }

    override fun addArc(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        startAngle: Float,
        sweepAngle: Float
    ) {
        plain(); super.addArc(left, top, right, bottom, startAngle, sweepAngle)
    }

    override fun addRoundRect(rect: RectF, rx: Float, ry: Float, dir: Path.Direction) {
        plain(); super.addRoundRect(rect, rx, ry, dir)
    }

    override fun addRoundRect(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        rx: Float,
        ry: Float,
        dir: Path.Direction
    ) {
        plain(); super.addRoundRect(left, top, right, bottom, rx, ry, dir)
    }

    override fun addRoundRect(rect: RectF, radii: FloatArray, dir: Path.Direction) {
        plain(); super.addRoundRect(rect, radii, dir)
    }

    override fun addRoundRect(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radii: FloatArray,
        dir: Path.Direction
    ) {
        plain(); super.addRoundRect(left, top, right, bottom, radii, dir)
    }

    override fun addPath(src: Path, dx: Float, dy: Float) { plain(); super.addPath(src, dx, dy) }
    override fun addPath(src: Path) { plain(); super.addPath(src) }
    override fun addPath(src: Path, matrix: Matrix) { plain(); super.addPath(src, matrix) }

    // offset/transform: Ziel ist dst bzw. bei `null` dieses Objekt; nur ein PoolPath-Ziel verliert seine Meta.
    override fun offset(dx: Float, dy: Float, dst: Path?) {
        // Only the path being written loses its meta. offset(5f, 0f, other) where other is a
        // PoolPath clears other but keeps this path's meta. If the target is a plain Path, nothing
        // is cleared at all.
        val target = dst ?: this          // offset(…, dst = null) → Ziel = this
        (target as? PoolPath)?.plain()
        // The original dst, which may be null, is passed on so that the native method still
        // decides where the result is written.
        super.offset(dx, dy, dst)
    }

    override fun offset(dx: Float, dy: Float) { plain(); super.offset(dx, dy) }

    override fun transform(matrix: Matrix, dst: Path?) {
        // The same target rule as offset applies: a null dst means this path, and a non-PoolPath
        // target keeps this path's meta unchanged.
        val target = dst ?: this
        (target as? PoolPath)?.plain()
        super.transform(matrix, dst)
    }

    override fun transform(matrix: Matrix) { plain(); super.transform(matrix) }

    override fun setLastPoint(dx: Float, dy: Float) { plain(); super.setLastPoint(dx, dy) }

    // op(): `op(path, Op)` mutiert this, `op(path1, path2, Op)` schreibt das Ergebnis nach this.
    override fun op(path: Path, op: Path.Op): Boolean {
        // The meta is cleared even when the native op returns false.
        plain()
        return super.op(path, op)
    }

    override fun op(path1: Path, path2: Path, op: Path.Op): Boolean {
        // The result replaces this path's contents, so its meta must go even when path1 or path2
        // is this path itself.
        plain()
        return super.op(path1, path2, op)
    }
}
