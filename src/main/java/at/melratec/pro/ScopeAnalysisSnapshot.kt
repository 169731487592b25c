/*
 * Freezes scope traces together with the document id and revision they came from. capture builds
 * one from live state, keeping each scope part whose reading is defined and whose samples span a
 * positive time, labelled with the unit "V". It returns null when no part qualifies.
 * acquisitionWindow stays null here.
 */
package at.melratec.pro

import at.melratec.rechenkern.WBKind
import at.melratec.rechenkern.WBMeasurementStatus
import at.melratec.rechenkern.WBScopeTrace
import at.melratec.rechenkern.WBScopeWindow

data class ScopeAnalysisSnapshot(
    val documentID: String,
    val revision: Long,
    val time: Double,
    val traces: List<WBScopeTrace>,
    val acquisitionWindow: WBScopeWindow? = null,
) {
    companion object {
        fun capture(live: WorkshopSnapshot): ScopeAnalysisSnapshot? {
            val traces = live.document.parts
                .filter { it.kind == WBKind.scope }
                .mapNotNull { part ->
                    val samples = live.traces[part.id]
                    val reading = live.frame.readings[part.id]
                    // Two or more samples with the last later than the first guarantee a positive
                    // span, as fullWindow needs.
                    if (reading?.status != WBMeasurementStatus.defined ||
                        samples == null ||
                        samples.size < 2 ||
                        samples.last().time <= samples.first().time
                    ) {
                        return@mapNotNull null
                    }
                    WBScopeTrace(part.id, part.label, "V", samples)
                }
            if (traces.isEmpty()) return null
            return ScopeAnalysisSnapshot(
                documentID = live.document.id,
                revision = live.document.revision,
                time = live.frame.time,
                traces = traces,
            )
        }
    }
}
