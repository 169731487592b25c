/*
 * Models acquisition states as a sealed hierarchy; only failed carries data, its issue, so a when
 * can cover every case.
 */
package at.melratec.rechenkern

sealed class WBScopeAcquisitionState {
    data object off : WBScopeAcquisitionState()
    data object stopped : WBScopeAcquisitionState()
    data object waiting : WBScopeAcquisitionState()
    data object collecting : WBScopeAcquisitionState()
    data object filling : WBScopeAcquisitionState()
    data object complete : WBScopeAcquisitionState()
    data class failed(val issue: WBScopeAcquisitionIssue) : WBScopeAcquisitionState()
}
