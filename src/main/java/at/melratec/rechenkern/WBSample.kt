package at.melratec.rechenkern

data class WBSample(val time: Double, val value: Double) {
    // IEEE-Vergleich: 0.0 und -0.0 gelten als gleich, NaN ist nie gleich
    override fun equals(other: Any?): Boolean =
        other is WBSample && time == other.time && value == other.value

    /**
     * Maps -0.0 to 0.0 so samples that equals treats as equal share a hash code.
     */
    override fun hashCode(): Int =
        (if (time == 0.0) 0.0 else time).hashCode() * 31 + (if (value == 0.0) 0.0 else value).hashCode()
}
