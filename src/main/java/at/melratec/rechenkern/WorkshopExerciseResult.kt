/*
 * Holds the result of grading one exercise against a given document revision as a list of
 * individual checks.
 */
package at.melratec.rechenkern

data class WorkshopExerciseResult(
    val exerciseID: String,
    val documentID: String,
    val revision: Long,
    val checks: List<Check>,
) {
    /**
     * An empty check list counts as a failure, so a result with no checks never passes.
     */
    val passed: Boolean
        get() = checks.isNotEmpty() && checks.all { it.passed }

    data class Check(
        val id: String,
        val title: String,
        val passed: Boolean,
        val detail: String,
        val rows: List<String> = emptyList(),
        val missingPrerequisite: Boolean = false,
    )
}
