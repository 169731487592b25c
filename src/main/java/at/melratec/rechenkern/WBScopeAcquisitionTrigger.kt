package at.melratec.rechenkern

/**
 * One source-timestamped event side. If before is null, the trigger is automatic;
 * otherwise before and after straddle the event.
 */
data class WBScopeAcquisitionTrigger(
    val time: Double,
    val before: WBSample?,
    val after: WBSample
) {
    /**
     * True exactly when no sample precedes the event.
     */
    val automatic: Boolean get() = before == null
}
