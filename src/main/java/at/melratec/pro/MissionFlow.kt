/*
 * Builds mission routes for the same id: the following stage, or every stage before the current
 * one.
 */
package at.melratec.pro

object MissionFlow {
    fun next(current: MainActivity.Route): MainActivity.Route? =
        MissionStage.of(current.question).next?.let { MainActivity.Route("mission", current.id, question = it.ordinal) }

    fun earlierStages(open: MainActivity.Route): List<MainActivity.Route> =
        (0 until MissionStage.of(open.question).ordinal).map { stage ->
            MainActivity.Route("mission", open.id, question = stage)
        }
}
