package at.melratec.rechenkern

/** Spannung und Ableitung eines Signals. */
data class WBSignalValue(
    val voltage: Double,
    val derivative: Double
) {
    // Numerischer Vergleich: -0.0 und 0.0 gelten als gleich.
    override fun equals(other: Any?): Boolean =
        other is WBSignalValue && voltage == other.voltage && derivative == other.derivative

    /**
     * Maps -0.0 to 0.0 before hashing, because equals treats both zeros as equal.
     */
    override fun hashCode(): Int =
        (if (voltage == 0.0) 0.0 else voltage).hashCode() * 31 +
            (if (derivative != 0.0) derivative else 0.0).hashCode()
}
