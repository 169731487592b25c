package at.melratec.rechenkern

/** Versorgungs- und Eingangsspannung. */
data class WBControlVoltages(val supply: Double, val input: Double)
