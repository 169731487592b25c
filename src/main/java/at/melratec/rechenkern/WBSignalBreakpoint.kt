package at.melratec.rechenkern

/** Ein Knickpunkt mit Zeit und Phase. */
data class WBSignalBreakpoint(
    val time: Double,
    val phase: Double
)
