package at.melratec.rechenkern

/** Full-window statistics for one channel. */
data class WBScopeStatistics(
    /** DC component. */
    val mean: Double,
    val rms: Double,
    val minimum: Double,
    val maximum: Double
) {
    /**
     * Example: minimum −1 and maximum 3 give 4.
     */
    val peakToPeak: Double get() = maximum - minimum
}
