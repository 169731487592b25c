/*
 * Status codes that a WBControlReceipt carries; declaration order fixes each constant's ordinal.
 */
package at.melratec.rechenkern

enum class WBControlCode {
    applied,
    pending,
    queueFull,
    expired,
    staleVersion,
    wrongContext,
    wrongState,
    changedRequest,
    notReplayable,
    terminal,
    capacity,
    requiresRestart,
}
