/*
 * Bundles one captured result: context, sequence number, trigger, window and traces.
 */
package at.melratec.rechenkern

data class WBScopeAcquisitionSnapshot(
    val context: WBScopeAcquisitionContext,
    val sequence: Long,
    val trigger: WBScopeAcquisitionTrigger,
    val window: WBScopeWindow,
    val traces: List<WBScopeTrace>
)
