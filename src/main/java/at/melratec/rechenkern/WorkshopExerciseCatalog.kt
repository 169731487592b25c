/*
 * Reads an exercise catalogue from JSON with the shared Gson instance and checks it before
 * returning it.
 */
package at.melratec.rechenkern

/**
 * Versioned catalogue of workshop exercises.
 */
data class WorkshopExerciseCatalog(
    val schemaVersion: Int,
    val exercises: List<WorkshopExercise>,
) {
    companion object {
        fun decode(bytes: ByteArray): WorkshopExerciseCatalog {
            require(bytes.size <= 1_048_576)
            val catalog = WorkbenchJSON.gson.fromJson(
                bytes.toString(Charsets.UTF_8),
                WorkshopExerciseCatalog::class.java,
            )
            // A failed require throws IllegalArgumentException. Besides schema 1, the catalogue
            // needs 1 to 100 exercises with distinct ids, and each exercise is then validated.
            require(
                catalog.schemaVersion == 1 &&
                    catalog.exercises.size in 1..100 &&
                    catalog.exercises.map { it.id }.toSet().size == catalog.exercises.size
            )
            catalog.exercises.forEach { it.validate() }
            return catalog
        }
    }
}
