/*
 * Reads its assets and the no-backup files directory. Store failures are kept in a Result, while
 * exercise catalog errors throw on access.
 */
package at.melratec.pro

import android.app.Application
import at.melratec.rechenkern.WorkshopExerciseCatalog
import java.io.File

/** Werkstatt, Aufgaben und Lernspeicher werden einmal pro Prozess lazy geladen. */
class LearningApp : Application() {
    val workshop: WorkshopWorkspace by lazy {
        WorkshopWorkspace(WorkshopProjects(File(noBackupFilesDir, "Workshop")))
    }

    /** Werkstattaufgaben; ihre IDs müssen genau denen von ExerciseAward entsprechen. */
    val exercises: WorkshopExerciseCatalog by lazy {
        val catalog = assets.open("workshop-exercises.json").use { WorkshopExerciseCatalog.decode(it.readBytes()) }
        // On a mismatch the exception propagates from the first access, and lazy runs the
        // initializer again on the next access.
        require(catalog.exercises.map { it.id }.toSet() == ExerciseAward.ids)
        catalog
    }

    val storeResult: Result<LearningStore> by lazy {
        // runCatching turns any read, decode or link failure into a failed Result instead of a
        // crash.
        runCatching {
            val catalogJson = assets.open("learning-catalog.json").bufferedReader().use { it.readText() }
            val catalog = Catalog.decode(catalogJson)
            val iphoneJson = assets.open("iphone-signaturen.json").bufferedReader().use { it.readText() }
            val linked = catalog.withIphoneSignatures(iphoneJson, catalogJson)
            LearningStore(linked, ProgressFile(File(noBackupFilesDir, "learning-progress.json")))
        }
    }
}
