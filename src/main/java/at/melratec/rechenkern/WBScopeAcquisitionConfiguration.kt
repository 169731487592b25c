/*
 * Holds one channel's trigger setup with defaults, and validate checks it against the available
 * channels, reporting any broken rule through acquisitionCheck with the invalidConfiguration code.
 */
package at.melratec.rechenkern

data class WBScopeAcquisitionConfiguration(
    val channelID: String,
    val mode: WBScopeAcquisitionMode = WBScopeAcquisitionMode.single,
    val level: Double = 2.5,
    val edge: WBScopeEdge = WBScopeEdge.rising,
    val pretrigger: Double = 0.1,
    val posttrigger: Double = 0.2,
    val autoTimeout: Double = 0.5,
    val maximumGap: Double = 0.05
) {
    fun validate(channels: List<WBScopeChannel>) {
        val identifiers = channels.map { it.id }
        // Needs the channel listed, unique channel ids, and each number finite inside its closed
        // range: pretrigger 2.0 passes, 2.5 fails.
        val valid = channelID in identifiers &&
            identifiers.distinct().size == identifiers.size &&
            level.isFinite() &&
            pretrigger.isFinite() &&
            pretrigger in (0.0..2.0) &&
            posttrigger.isFinite() &&
            posttrigger in (0.001..2.0) &&
            autoTimeout.isFinite() &&
            autoTimeout in (0.010..5.0) &&
            maximumGap.isFinite() &&
            maximumGap in (0.001..1.0)

        acquisitionCheck(valid, WBScopeAcquisitionIssue.Code.invalidConfiguration)
    }
}
