/*
 * Helpers for cooperative cancellation through the thread's interrupt flag, and for concatenating
 * two double arrays.
 */
package at.melratec.rechenkern

fun checkCancellation() {
    if (Thread.currentThread().isInterrupted) fail(NumericalCode.cancelled)
}

fun DoubleArray.append(b: DoubleArray): DoubleArray {
    val result = DoubleArray(size + b.size)
    copyInto(result)
    b.copyInto(result, size)
    return result
}
