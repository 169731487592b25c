/*
 * Holds one immutable view of a simulation's progress: control context, sequence, latest point,
 * run state, channels, plot series per key, and counters.
 */
package at.melratec.rechenkern

/**
 * Point, time bounds and message may be null.
 */
data class WBSimulationSnapshot(
    val context: WBControlContext,
    val sequence: Long,
    val point: WBMeasuredPoint?,
    val state: WBRunState,
    val channels: List<WBChannel>,
    val plots: Map<String, List<WBPlotPoint>>,
    val firstTime: Double?,
    val lastTime: Double?,
    val lostRows: Long,
    val message: String?,
    val target: Double,
    val macroCount: Long,
    val attempts: Long,
    val traceBytes: Int,
)
