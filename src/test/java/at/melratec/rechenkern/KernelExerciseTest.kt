/*
 * Wraps a voltage-divider starter template in an exercise catalogue and checks
 * WorkshopExerciseEvaluator results, along with the rules WorkshopExerciseCatalog.decode enforces
 * on a catalogue. Each test builds its catalogue from the same starter with different rule text.
 */
package at.melratec.rechenkern

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class KernelExerciseTest {
    /**
     * The catalogue wrapper around the single template object is cut away, so only the template
     * itself is embedded as the exercise's starter.
     */
    private val starter = templateJSON(
        listOf("U1:voltage" to emptyMap(), "R1:resistor" to emptyMap(), "R2:resistor" to mapOf("resistance" to 3000.0),
            "V1:voltmeter" to emptyMap()),
        listOf("U1.p0-R1.p0", "R1.p1-R2.p0", "R2.p1-U1.p1", "V1.p0-R2.p0", "V1.p1-R2.p1"),
        id = "divider",
    ).substringAfter("\"templates\":[").substringBeforeLast("]}")

    private fun catalog(rules: String) = """{"schemaVersion":1,"exercises":[{"id":"divider","title":"Spannungsteiler",
        "category":"Grundlagen","level":1,"task":"Miss die Spannung an R2.","teachingDraft":false,"starter":$starter,
        "rules":[$rules]}]}""".toByteArray()

    /**
     * The starter divides 12 V over 1 kΩ + 3 kΩ, so V1 should read 9 V; the tolerance is 0.05.
     */
    private val rules = """{"id":"short","title":"Kein Kurzschluss","kind":"noShort"},
        {"id":"reading","title":"9 V an R2","kind":"meterReading","role":"V1","expected":9.0,"tolerance":0.05},
        {"id":"across","title":"Voltmeter parallel","kind":"meterAcross","role":"V1","target":"R2"}"""

    @Test
    fun starterPassesAndAChangedResistorFails() {
        val exercise = WorkshopExerciseCatalog.decode(catalog(rules)).exercises.single()
        val document = exercise.instantiate()
        val result = WorkshopExerciseEvaluator.evaluate(exercise, document)
        assertTrue(result.checks.toString(), result.passed)
        // With R2 at 1 kΩ, the divider gives 6 V, so the reading check fails while the short check
        // still passes.
        document.labelled("R2").parameters = document.labelled("R2").parameters + ("resistance" to 1000.0)
        val changed = WorkshopExerciseEvaluator.evaluate(exercise, document)
        assertFalse(changed.checks.single { it.id == "reading" }.passed)
        assertTrue(changed.checks.single { it.id == "short" }.passed)
    }

    @Test
    fun catalogueRejectsExercisesWithoutShortCheckOrUnknownRoles() {
        // A catalogue whose exercise has no noShort rule must be refused.
        assertThrows(IllegalArgumentException::class.java) {
            WorkshopExerciseCatalog.decode(catalog("""{"id":"reading","title":"x","kind":"meterReading","role":"V1","expected":9.0,"tolerance":0.05}"""))
        }
        assertThrows(IllegalArgumentException::class.java) {
            // The role V9 names no part in the starter, so decoding must fail.
            WorkshopExerciseCatalog.decode(catalog(rules.replace("\"role\":\"V1\"", "\"role\":\"V9\"")))
        }
    }
}
