/*
 * Orders TrainingRecord objects by their question's id using compareValues.
 */
package at.melratec.pro

import java.util.Comparator

import kotlin.comparisons.compareValues

class TrainingRecordQuestionIdComparator : Comparator<TrainingRecord> {
    override fun compare(a: TrainingRecord, b: TrainingRecord) = compareValues(a.question.id, b.question.id)
}
