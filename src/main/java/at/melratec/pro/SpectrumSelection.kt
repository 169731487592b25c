package at.melratec.pro

import at.melratec.rechenkern.WBScopeSpectrum

/**
 * The spectral bin and the channel it belongs to. Keeping these together
 * prevents a stale index from surviving a channel change.
 */
data class SpectrumSelection(val channelID: String, val index: Int) {
    constructor(spectrum: WBScopeSpectrum, channelID: String) : this(
        channelID,
        spectrum.strongestBin?.index ?: 1,
    )

    /**
     * A channel change discards the old index. Otherwise the index is clamped to 1..bins.size, and
     * an empty spectrum yields 0.
     */
    fun reconciled(spectrum: WBScopeSpectrum, channelID: String): SpectrumSelection =
        if (this.channelID != channelID) SpectrumSelection(spectrum, channelID)
        else copy(index = minOf(maxOf(1, index), spectrum.bins.size))

    /**
     * The chosen index is clamped the same way after reconciling the channel.
     */
    fun choosing(index: Int, spectrum: WBScopeSpectrum, channelID: String): SpectrumSelection =
        reconciled(spectrum, channelID).copy(index = minOf(maxOf(1, index), spectrum.bins.size))
}
