/*
 * Tracks a worker's mutable progress: reduction, point, next step width and run counters.
 */
package at.melratec.rechenkern

/** State of a simulation worker. */
data class WBWorkerState(
    var reduction: DescriptorReduction,
    var point: WBPhysicalPoint,
    var nextWidth: Double = 0.00001,
    var macro: Long = 0,
    var sample: Long = 1,
    var group: Long = 1,
    var attempts: Long = 0
) {
    /**
     * copy() alone is shallow, so the reduction and point are duplicated through their own
     * deepCopy.
     */
    fun deepCopy(): WBWorkerState = copy(
        reduction = reduction.deepCopy(),
        point = point.deepCopy()
    )
}
