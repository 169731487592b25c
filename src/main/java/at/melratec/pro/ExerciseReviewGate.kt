/*
 * Lets only the latest exercise run's result through, and only while the document is unchanged.
 * begin invalidates any earlier ticket, which cancels its budget, and then issues a new ticket.
 * current and accepts check a ticket against the held ticket, the generation counter and the
 * document's id and revision.
 */
package at.melratec.pro

import at.melratec.rechenkern.NumericalBudget
import at.melratec.rechenkern.WorkbenchDocument
import at.melratec.rechenkern.WorkshopExercise
import at.melratec.rechenkern.WorkshopExerciseResult

class ExerciseReviewGate {

    /**
     * Raised on every invalidate, so a ticket from an earlier begin fails the generation check.
     */
    private var generation = 0L
    private var ticket: Ticket? = null

    data class Ticket(
        val generation: Long,
        val exerciseID: String,
        val documentID: String,
        val revision: Long,
        val budget: NumericalBudget,
    )

    fun invalidate() {
        generation = (generation + 1L)
        ticket?.budget?.cancel()
        ticket = null
    }
    fun begin(exercise: WorkshopExercise, doc: WorkbenchDocument): Ticket {
        invalidate()
        return Ticket(generation, exercise.id, doc.id, doc.revision, NumericalBudget()).also { ticket = it }
    }
    fun current(request: Ticket, doc: WorkbenchDocument): Boolean = ticket === request &&
        request.generation == generation &&
        request.documentID == doc.id &&
        request.revision == doc.revision
    fun accepts(request: Ticket, result: WorkshopExerciseResult, doc: WorkbenchDocument): Boolean =
        current(request, doc) &&
            result.exerciseID == request.exerciseID &&
            result.documentID == request.documentID &&
            result.revision == request.revision
}
