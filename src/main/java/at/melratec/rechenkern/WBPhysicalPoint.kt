package at.melratec.rechenkern

/**
 * Gespeicherter Integrationspunkt: Zeit, Zustand, Ableitung, reduzierter Zustand und
 * Fehlerschätzung.
 */
data class WBPhysicalPoint(
    val time: Double,
    val state: DoubleArray,
    val derivative: DoubleArray,
    /** Optionaler reduzierter Zustand; standardmäßig leer. */
    val reducedState: DoubleArray = DoubleArray(0),
    val errorEstimate: Double = 0.0,
) {
    /**
     * Each array is copied so the copy and the original share no buffers.
     */
    fun deepCopy(): WBPhysicalPoint = WBPhysicalPoint(
        time = time,
        state = state.copyOf(),
        derivative = derivative.copyOf(),
        reducedState = reducedState.copyOf(),
        errorEstimate = errorEstimate,
    )
}
