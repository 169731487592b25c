package at.melratec.pro

/** A point on the diagram surface in screen or document units. */
data class CircuitPoint(val x: Double, val y: Double)
