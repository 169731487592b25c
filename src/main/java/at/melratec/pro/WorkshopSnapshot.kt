/*
 * Pairs a document with one computed transient frame and its traces so drawing code can look up
 * meter text and wire currents by id. The uncalculated factory supplies an empty frame at time
 * zero for drawing without results.
 */
package at.melratec.pro

import at.melratec.rechenkern.WBFlowField
import at.melratec.rechenkern.WBMeasurementStatus
import at.melratec.rechenkern.WBPart
import at.melratec.rechenkern.WBSample
import at.melratec.rechenkern.WBTransientFrame
import at.melratec.rechenkern.WBWire
import at.melratec.rechenkern.WorkbenchDocument
import kotlin.math.abs

/** Rendering snapshot of a document with its transient frame, scope traces and acquisition view. */
data class WorkshopSnapshot(
    val document: WorkbenchDocument,
    val frame: WBTransientFrame,
    val traces: Map<String, List<WBSample>>,
    val acquisition: ScopeAcquisitionView = ScopeAcquisitionView(),
) {
    fun meter(part: WBPart): String =
        frame.readings[part.id]?.displayText ?: "—"

    /**
     * Yields null both when the wire has no entry and when its status is not defined, so undefined
     * measurements are never shown as numbers.
     */
    fun current(wire: WBWire): Double? =
        frame.flow.wireCurrents[wire.id]
            ?.takeIf { it.status == WBMeasurementStatus.defined }?.value

    /**
     * A wire counts as active only above 1e-9 in magnitude, so 5e-10 or -5e-10 reads as inactive.
     */
    fun active(wire: WBWire): Boolean =
        current(wire)?.let { abs(it) > 1e-9 } ?: false

    companion object {
        fun uncalculated(doc: WorkbenchDocument): WorkshopSnapshot =
            WorkshopSnapshot(
                document = doc,
                frame = WBTransientFrame(doc.id, doc.revision, 0.0,
                    emptyMap(), WBFlowField(null)),
                traces = emptyMap(),
            )
    }
}
