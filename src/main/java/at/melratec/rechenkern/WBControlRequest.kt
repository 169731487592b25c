/*
 * Bundles a control action with its context, owner, ordering numbers and registration time.
 */
package at.melratec.rechenkern

data class WBControlRequest(
    val owner: String, val ordinal: Long, val expectedSequence: Long,
    val context: WBControlContext, val action: WBControlAction, val registeredAt: Double,
)
