/*
 * A result counts only when it passed, names one of the three listed exercises and matches this
 * document's id at its exact current revision. It must also match the exercise the document is
 * assigned, so any later revision makes it stale.
 */
package at.melratec.pro

import at.melratec.rechenkern.WorkbenchDocument
import at.melratec.rechenkern.WorkshopExercise
import at.melratec.rechenkern.WorkshopExerciseResult

/** Decides whether a passed exercise result counts for the given document. */
object ExerciseAward {
    val ids = setOf(
        "exercise-single-switch",
        "exercise-two-way",
        "exercise-divider-meter"
    )

    fun accepts(result: WorkshopExerciseResult, document: WorkbenchDocument): Boolean =
        result.passed &&
            result.exerciseID in ids &&
            result.documentID == document.id &&
            result.revision == document.revision &&
            WorkshopExercise.assignment(document)?.first == result.exerciseID
}
