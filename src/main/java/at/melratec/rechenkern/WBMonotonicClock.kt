package at.melratec.rechenkern

/** WBMonotonicClock: monotone Zeitquelle in Sekunden seit dem Laden der Klasse. */
public object WBMonotonicClock {
    /**
     * Read once when the class loads, because nanoTime only means something as a difference.
     */
    private val origin: Long = System.nanoTime()

    public val now: Double
        get() = (System.nanoTime() - origin) / 1_000_000_000.0
}
