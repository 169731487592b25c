/*
 * Immutable snapshot of one transient step for a document revision at a simulated time; readings
 * and flow are fixed, while the var component maps start empty or null and may be filled after
 * construction.
 */
package at.melratec.rechenkern

data class WBTransientFrame(
    val documentID: String,
    val revision: Long,
    val time: Double,
    val readings: Map<String, WBMeasurement>,
    val flow: WBFlowField,
    val lamps: Map<String, WBLampReading> = emptyMap(),
    var samples: Map<String, List<WBSample>> = emptyMap(),
    var acquisitionSamples: WBScopeSampleBatch? = null,
    var advanceProgress: WBAdvanceProgress? = null,
    var relays: Map<String, WBRelayReading> = emptyMap(),
    var controls: Map<String, WBControlReading> = emptyMap(),
    var sensors: Map<String, WBSensorReading> = emptyMap(),
    var logic: Map<String, WBLogicReading> = emptyMap(),
    var timer555: Map<String, WBTimer555Reading> = emptyMap(),
)
