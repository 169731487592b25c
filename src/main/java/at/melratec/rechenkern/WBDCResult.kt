/*
 * Stores DC readings stamped with the document id and revision, plus assignable flow and lamp data
 * that probe reads.
 */
package at.melratec.rechenkern

class WBDCResult(
  document: WorkbenchDocument,
  val readings: Map<String, WBMeasurement>,
  val diagnosis: WBDiagnosis? = null
) {
  val documentID = document.id
  val revision = document.revision
  var flow = WBFlowField(null)
  var lamps = mapOf<String, WBLampReading>()

  /**
   * With any diagnosis every probe is unsupported; otherwise a wire missing either current or
   * voltage yields bindingUnavailable.
   */
  fun probe(wireID: String) = diagnosis?.let {
    WBProbe.absent(WBMeasurementStatus.unsupported)
  } ?: run {
    val current = flow.wireCurrents[wireID]
    val voltage = flow.wireVoltages[wireID]
    if (current == null || voltage == null) WBProbe.absent(WBMeasurementStatus.bindingUnavailable)
    else WBProbe(current, voltage, voltage.status == WBMeasurementStatus.undefinedReference)
  }
}
