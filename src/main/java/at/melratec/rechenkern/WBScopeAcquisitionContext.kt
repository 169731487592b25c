/*
 * Names the document, revision and generation an acquisition result belongs to.
 */
package at.melratec.rechenkern

data class WBScopeAcquisitionContext(
    val documentID: String,
    val revision: Long,
    val generation: Long
)
