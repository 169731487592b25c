/*
 * Holds the acquisition state shown in the UI, with an optional configuration, snapshot and input
 * issue text. Computed properties give the enabled flag, the status line and whether samples are
 * still wanted.
 */
package at.melratec.pro

import at.melratec.rechenkern.WBScopeAcquisitionConfiguration
import at.melratec.rechenkern.WBScopeAcquisitionSnapshot
import at.melratec.rechenkern.WBScopeAcquisitionState

data class ScopeAcquisitionView(
    val state: WBScopeAcquisitionState = WBScopeAcquisitionState.off,
    val configuration: WBScopeAcquisitionConfiguration? = null,
    val snapshot: WBScopeAcquisitionSnapshot? = null,
    val inputIssue: String? = null,
) {
    val isEnabled: Boolean
        get() = configuration != null

    val status: String
        get() = ScopeAcquisitionText.status(state)

    /**
     * True only while filling, waiting or collecting; every other state, failed included, gives
     * false.
     */
    val wantsSamples: Boolean
        get() = state == WBScopeAcquisitionState.filling
            || state == WBScopeAcquisitionState.waiting
            || state == WBScopeAcquisitionState.collecting
}
