/*
 * Dense row-major matrix of doubles, limited to 512 rows and 512 columns, with element access,
 * copying, transposition, norms, block extraction and arithmetic. Operations other than set build
 * new matrices and leave the receiver unchanged.
 */
package at.melratec.rechenkern

import kotlin.math.abs

class WBMatrix {
    val rows: Int; val cols: Int
    val values: DoubleArray
    constructor(rows: Int, cols: Int, repeating: Double = 0.0) {
        require(rows in 0..512 && cols in 0..512)
        this.rows = rows; this.cols = cols
        values = DoubleArray(rows * cols) { repeating }
    }
    constructor(column: DoubleArray) : this(column.size, 1) { column.copyInto(values) }
    /**
     * Element (r, c) is stored at r * cols + c, so (1, 2) in a 3-column matrix is index 5.
     */
    operator fun get(r: Int, c: Int): Double = values[r * cols + c]
    operator fun set(r: Int, c: Int, v: Double) { values[r * cols + c] = v }

    fun copy(): WBMatrix = WBMatrix(rows, cols).also { values.copyInto(it.values) }
    val transposed: WBMatrix get() = WBMatrix(cols, rows).also { out ->
        for (i in 0 until rows) for (j in 0 until cols) out[j, i] = this[i, j] }
    /**
     * Largest row sum of absolute values: for [[1, -2], [3, 0]] both rows give 3, so the result is
     * 3; with no rows it is 0.
     */
    val infinityNorm: Double get() {
        var best = 0.0
        for (i in 0 until rows) {
            var s = 0.0
            for (j in 0 until cols) s += abs(values[i * cols + j])
            if (i == 0 || best < s) best = s
        }
        return best
    }
    val maxAbs: Double get() {
        // Largest absolute entry, or 0 when the matrix holds no values.
        var best = if (values.isEmpty()) 0.0 else abs(values[0])
        for (i in 1 until values.size) {
            val v = abs(values[i])
            if (best < v) best = v
        }
        return best
    }
    fun column(index: Int): DoubleArray = DoubleArray(rows) { values[it * cols + index] }
    /**
     * Result is sized by the range counts and starts at index 0, so block(2..3, 0..1) gives a 2 by
     * 2 copy of rows 2 and 3.
     */
    fun block(row: IntRange, col: IntRange): WBMatrix {
        val out = WBMatrix(row.count(), col.count())
        row.forEachIndexed { ii, r -> col.forEachIndexed { jj, c -> out[ii, jj] = this[r, c] } }
        return out
    }
    infix fun multiplying(b: WBMatrix): WBMatrix {
        require(cols == b.rows)
        val out = WBMatrix(rows, b.cols)
        // The i, k, j order walks both operands row by row, and a zero in the left matrix skips
        // its whole contribution to row i.
        for (i in 0 until rows) for (k in 0 until cols) {
            val a = values[i * cols + k]
            if (a == 0.0) continue
            for (j in 0 until b.cols) out.values[i * b.cols + j] += a * b.values[k * b.cols + j]
        }
        return out
    }
    /**
     * Matrix-vector product returning one sum per row; zero coefficients add nothing and are
     * skipped.
     */
    fun applying(vector: DoubleArray): DoubleArray {
        require(cols == vector.size)
        return DoubleArray(rows) { i ->
            var s = 0.0
            for (j in 0 until cols) {
                val a = values[i * cols + j]; if (a != 0.0) s += a * vector[j]
            }
            s
        }
    }
    /**
     * Element-wise sum and difference require equal shapes; the receiver is copied first and the
     * copy is changed.
     */
    operator fun plus(b: WBMatrix) = copy().also { require(rows == b.rows && cols == b.cols)
        for (i in values.indices) it.values[i] += b.values[i] }
    operator fun minus(b: WBMatrix) = copy().also { require(rows == b.rows && cols == b.cols)
        for (i in values.indices) it.values[i] -= b.values[i] }
    operator fun times(scale: Double) = copy().also { for (i in values.indices) it.values[i] *= scale }
    companion object {
        /**
         * Square n by n matrix with ones on the diagonal and zeros elsewhere.
         */
        fun identity(n: Int) = WBMatrix(n, n).also { for (i in 0 until n) it[i, i] = 1.0 }
    }
}
