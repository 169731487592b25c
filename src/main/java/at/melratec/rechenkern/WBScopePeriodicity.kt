package at.melratec.rechenkern

/** A detected period together with the crossing times it was measured from. */
data class WBScopePeriodicity(
    val frequency: Double,
    val crossings: List<Double>
) {
    /**
     * Example: 50 Hz gives 0.02 s; zero frequency gives infinity.
     */
    val period: Double get() = 1.0 / frequency
}
