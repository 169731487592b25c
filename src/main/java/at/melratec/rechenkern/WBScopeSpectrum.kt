package at.melratec.rechenkern

/** Spectrum of one channel over a window. */
data class WBScopeSpectrum(
    val bins: List<WBSpectrumBin>,
    val mean: Double,
    val window: WBScopeWindow,
    /** Largest observed sample-to-sample interval; basis of the Nyquist frequency. */
    val largestSampleGap: Double,
    val irregularSampling: Boolean,
    val jumpCount: Int,
    val recordedSampleCount: Int
) {
    /**
     * Example: a 2 s window gives 0.5 Hz spacing.
     */
    val frequencySpacing: Double get() = 1.0 / window.duration
    /** Null-to-null width of a Hann main lobe. */
    val hannMainLobeWidth: Double get() = 4.0 / window.duration
    val maximumFrequency: Double get() = bins.lastOrNull()?.frequency ?: 0.0
    /**
     * Example: a largest gap of 1 ms gives 500 Hz. Irregular sampling has none.
     */
    val nyquistFrequency: Double? get() = if (irregularSampling) null else 0.5 / largestSampleGap
    /**
     * Null when there are no bins or every amplitude is zero.
     */
    val strongestBin: WBSpectrumBin? get() = bins.maxByOrNull { it.amplitude }?.takeIf { it.amplitude > 0 }
}
