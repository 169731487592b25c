package at.melratec.rechenkern

// Plain-function forms of the DoubleArray extensions in LinearAlgebra.kt and InitialState.kt.

fun maxAbs(a: DoubleArray): Double = a.maxAbs()

fun plus(a: DoubleArray, b: DoubleArray): DoubleArray = a.plus(b)

fun product(a: DoubleArray, b: DoubleArray): DoubleArray = a.product(b)

fun quotient(a: DoubleArray, b: DoubleArray): DoubleArray = a.quotient(b)

fun append(a: DoubleArray, b: DoubleArray): DoubleArray = a.append(b)
