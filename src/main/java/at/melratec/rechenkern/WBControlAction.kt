/*
 * Closed set of control actions, so a when over them can be exhaustive without an else branch.
 */
package at.melratec.rechenkern

sealed class WBControlAction {
    /**
     * Actions without arguments are singleton objects.
     */
    data object pause : WBControlAction()
    data class resume(val target: Double) : WBControlAction()
    data object step : WBControlAction()
    data object reset : WBControlAction()
    data object abort : WBControlAction()
    data class switchState(val partID: String, val closed: Boolean) : WBControlAction()
    data class channels(val selected: List<String>) : WBControlAction()
}
