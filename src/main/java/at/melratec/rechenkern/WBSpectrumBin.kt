/*
 * Holds one spectrum sample: bin index, frequency and amplitude.
 */
package at.melratec.rechenkern

data class WBSpectrumBin(val index: Int, val frequency: Double, val amplitude: Double)
