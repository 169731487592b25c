/*
 * Counts work in a synchronized operation counter and stops a computation on cancellation, on
 * thread interrupt or once the limit is passed.
 */
package at.melratec.rechenkern

class NumericalBudget(
    val operationLimit: Long = 250_000_000,
    private val yieldsOnExhaustion: Boolean = false
) {
    var operations: Long = 0
        private set
    private var cancelled: Boolean = false

    @Synchronized fun cancel() { cancelled = true }

    @Synchronized fun checkpoint(count: Int = 1) {
        // The count is added before the checks, so with a limit of 10 and 9 used, checkpoint(2)
        // reaches 11 and trips; cancellation is tested first.
        operations += count
        if (cancelled || Thread.currentThread().isInterrupted) fail(NumericalCode.cancelled)
        if (operations > operationLimit) {
            // operations is never reset, so after exhaustion every later checkpoint throws again.
            if (yieldsOnExhaustion) throw NumericalQuantumYield()
            fail(NumericalCode.budget)
        }
    }
}
