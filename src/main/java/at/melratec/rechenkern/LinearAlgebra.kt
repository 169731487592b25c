/*
 * Elementwise array arithmetic, machine constants and the helpers that the numerical code uses to
 * abort. The binary array operations size their result to the shorter operand, so trailing entries
 * of the longer one are dropped rather than raising an error. fail throws NumericalError carrying
 * a code, and checkNumerical calls it with indeterminate unless another code is given.
 */
package at.melratec.rechenkern

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

infix operator fun DoubleArray.plus(b: DoubleArray): DoubleArray {
    val n = min(this.size, b.size)
    return DoubleArray(n) { this[it] + b[it] }
}

infix operator fun DoubleArray.minus(b: DoubleArray): DoubleArray {
    val n = min(this.size, b.size)
    return DoubleArray(n) { this[it] - b[it] }
}

operator fun DoubleArray.times(k: Double): DoubleArray {
    return DoubleArray(size) { this[it] * k }
}

fun DoubleArray.product(b: DoubleArray): DoubleArray {
    val n = min(size, b.size)
    return DoubleArray(n) { this[it] * b[it] }
}

fun DoubleArray.quotient(b: DoubleArray): DoubleArray {
    val n = min(size, b.size)
    return DoubleArray(n) { this[it] / b[it] }
}

fun DoubleArray.maxAbs(): Double {
    // An empty array yields 0.0.
    if (isEmpty()) return 0.0
    var result = abs(this[0])
    for (index in 1..lastIndex) { result = max(result, abs(this[index])) }
    return result
}

const val EPS: Double = 2.220446049250313E-16

const val MIN_NORMAL: Double = 2.2250738585072014E-308

fun fail(code: NumericalCode): Nothing = throw NumericalError(code)

fun checkNumerical(condition: Boolean, code: NumericalCode = NumericalCode.indeterminate) {
    if (!condition) fail(code)
}

val Double.Companion.MIN_NORMAL: Double get() = java.lang.Double.MIN_NORMAL
