/*
 * Robolectric tests that run the learning store against the app's shipped assets. They cover
 * loading the catalog, signatures and workshop templates, saving progress to a file, XP and
 * training sessions, and backups with reset, undo and import. They also cover the iphone backup
 * format, search, and the rejection of edited catalogs. Each test gets a fresh application from
 * the Robolectric runner, so the store starts from default progress and updates in one test do not
 * leak into another.
 */
package at.melratec.pro

import at.melratec.rechenkern.WorkshopScope
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Instant
import kotlin.random.Random

/** The learning store's jobs on the shipped catalog, signatures and workshop assets. */
@RunWith(RobolectricTestRunner::class)
class ContentJobsTest {
    /**
     * A getter, so each access reads the application of the test that is running rather than one
     * captured earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication() as LearningApp
    /**
     * Loaded once per test instance; getOrThrow turns a failed store load into an exception inside
     * whichever test first touches the store.
     */
    private val store by lazy { app.storeResult.getOrThrow() }
    private val catalog get() = store.catalog
    /**
     * getValue throws if the catalog has no topic with ID "ohm", so a renamed topic fails every
     * test that uses it.
     */
    private val ohm get() = catalog.byID.getValue("ohm")
    /**
     * A fixed clock in epoch milliseconds keeps timestamps and due dates reproducible; later steps
     * add 1, 2 or 20_000 ms to put events in order.
     */
    private val now = 1_800_000_000_000L

    /**
     * Reads the whole asset into memory; use closes the stream even when reading fails.
     */
    private fun asset(name: String) = app.assets.open(name).use { it.readBytes() }

    @Test
    fun appLoadsStoreCatalogSignaturesAndWorkshopAssets() {
        assertEquals(LearningProgress(), store.state)
        assertEquals(listOf("stromkreis", "ohm", "leistung"), catalog.orderedTopics.map { it.id })
        // Every catalog topic must have an iphone signature, and the mapping must hold no keys for
        // topics that do not exist.
        assertEquals(catalog.topics.map { it.id }.toSet(), IphoneMapping(catalog).signatureOf.keys)
        assertEquals(ExerciseAward.ids, app.exercises.exercises.map { it.id }.toSet())
        // The template IDs in the workshop asset must equal the set known to the calculation core,
        // with none missing and none extra.
        assertEquals(WorkshopScope.templateIDs, WorkshopCatalog(asset("workshop-templates.json")).templates.map { it.id }.toSet())
    }

    @Test
    fun progressIsSavedAndReloaded() {
        // Index of the last block that belongs to unit "ohm-lesen"; marking that block as last
        // visible is what puts the unit into readUnits, as the assertion further down shows.
        val reading = ohm.blocks.indexOfLast { it.unitID == "ohm-lesen" }
        store.update {
            // The offset of -40 is stored with the position and must come back unchanged as
            // ReadingPosition(reading, -40).
            it.copy(hasOnboarded = true).remember(ohm, reading, -40).lastBlockVisible(ohm, reading)
                .answer(ohm, ohm.questions[0], ohm.questions[0].correctID)
                .recordLessonAnswer(ohm, ohm.questions[0], ohm.questions[0].correctID, now)
        }
        // The progress file is read straight after update returns, so the test expects the save to
        // be finished by then.
        val reloaded = ProgressFile(File(app.noBackupFilesDir, "learning-progress.json")).load()
        assertEquals(store.state, reloaded)
        assertEquals(setOf("ohm-lesen"), reloaded.readUnits[ohm.key])
        assertEquals(ReadingPosition(reading, -40), reloaded.position(ohm))
    }

    @Test
    fun lessonAnswerIsRecordedWithXp() {
        val question = ohm.questions[1]
        // Any answer ID other than the correct one serves as the wrong answer.
        val wrong = question.answers.first { it.id != question.correctID }.id
        var state = LearningProgress().answer(ohm, question, wrong).recordLessonAnswer(ohm, question, wrong, now)
        // A wrong answer earns no XP but leaves a training record that is flagged for practice.
        assertEquals(0, state.xp(catalog))
        assertTrue(state.training!!.records.values.single().needsPractice)
        state = state.answer(ohm, question, question.correctID).recordLessonAnswer(ohm, question, question.correctID, now + 1)
        // The later correct answer earns 10 XP, while both answers stay in the same single record,
        // which counts 2 attempts.
        assertEquals(10, state.xp(catalog))
        assertEquals(setOf("ohm/${question.id}"), state.correctQuestions)
        assertEquals(2, state.training!!.records.values.single().attempts)
    }

    @Test
    fun trainingSessionsPickEligibleDueAndWeakQuestions() {
        val training = TrainingCatalog.of(catalog)
        // Reading both ohm units makes 4 questions eligible, and at least one of them is
        // additional practice.
        var state = LearningProgress(readUnits = mapOf(ohm.key to setOf("ohm-lesen", "ohm-rechnen")))
        assertEquals(4, training.eligible(state).size)
        assertTrue(training.eligible(state).any { it.isAdditionalPractice })
        // Random(7) fixes which questions the exam picks; a second start returns null while a
        // session is running.
        state = state.startTraining(training, TrainingMode.exam, now, random = Random(7))!!
        assertNull(state.startTraining(training, TrainingMode.exam, now))
        val questions = state.training!!.session!!.questions
        questions.forEachIndexed { index, question ->
            val unit = training.resolve(question)!!.unit
            // Only the first question is answered wrongly, so it alone should turn up later as
            // weak and due.
            val answer = if (index == 0) unit.answers.first { it.id != unit.correctID }.id else unit.correctID
            state = state.selectTraining(training, answer)!!.checkTraining(training, now)!!
        }
        assertTrue(state.training!!.session!!.finished)
        assertEquals(listOf(questions[0]), training.candidates(TrainingMode.weaknesses, state, now).map { it.question })
        assertEquals(listOf(questions[0]), training.candidates(TrainingMode.due, state, now).map { it.question })
        // The next due time is one day later: 86_400_000 ms = 24 h after now.
        assertEquals(now + 86_400_000L, training.nextDue(state, now))

        // endTraining must come first, because startTraining returns null while a session exists.
        state = state.endTraining().startTraining(training, TrainingMode.weaknesses, now + 1)!!
        val unit = training.resolve(state.training!!.session!!.current!!)!!.unit
        state = state.selectTraining(training, unit.correctID)!!.checkTraining(training, now + 1)!!
        assertTrue(state.training!!.session!!.feedback!!.correct)
        // Advancing once finishes the weaknesses session, so it held only the one weak question.
        state = state.advanceTraining(training)!!
        assertTrue(state.training!!.session!!.finished)
    }

    @Test
    fun backupIsEncodedDecodedAndImportedWithUndo() {
        store.update { it.copy(hasOnboarded = true).answer(ohm, ohm.questions[0], ohm.questions[0].correctID) }
        val saved = store.state
        // Round trip through encoded bytes and decode; the decoded state must equal the saved
        // state.
        val backup = LearningBackup.decode(store.backup(now).encoded(catalog), catalog)
        val preview = backup.preview(catalog)
        assertEquals(saved, backup.state)
        // One correct answer yields 1 topic, 1 passed question and 10 XP in the preview.
        assertEquals(listOf(1, 1, 10), listOf(preview.topicCount, preview.passedQuestionCount, preview.xp))

        assertNull(store.resetProgress(now))
        assertEquals(emptySet<String>(), store.state.correctQuestions)
        // An import is refused with UNDO_IN_PROGRESS while a reset can still be undone.
        assertEquals(BackupError.UNDO_IN_PROGRESS,
            assertThrows(LearningBackupException::class.java) { store.importBackup(backup, now + 1) }.error)
        assertTrue(store.undoReset(now + 2))
        assertEquals(saved, store.state)

        store.update { it.copy(lastTopicID = "stromkreis") }
        val beforeImport = store.state
        // Before any import there is no earlier state to go back to.
        assertFalse(store.importBackupAvailable)
        store.importBackup(backup, now + 20_000)
        assertEquals(saved, store.state)
        assertTrue(store.importBackupAvailable)
        // previousImport returns the state as it was just before the import, including the
        // lastTopicID change.
        assertEquals(beforeImport, store.previousImport().state)
    }

    @Test
    fun iphoneFormatWritesIphoneSignaturesAndReadsThemBack() {
        val mapping = IphoneMapping(catalog)
        val question = ohm.questions[0]
        val progress = LearningProgress(
            readUnits = mapOf(ohm.key to setOf("ohm-lesen")),
            lastTopicID = "ohm",
            hasOnboarded = true,
        ).answer(ohm, question, question.correctID).recordLessonAnswer(ohm, question, question.correctID, now)
        val bytes = LearningBackup(Instant.ofEpochMilli(now), catalog.version, progress).encoded(catalog)
        val state = JsonParser.parseString(String(bytes)).asJsonObject["state"].asJsonObject
        val signature = mapping.signatureOf.getValue("ohm")
        // In the iphone format, progress records are keyed by the topic's signature instead of its
        // ID.
        assertEquals(setOf(signature), state["progress"].asJsonObject["records"].asJsonObject.keySet())
        // Training records are keyed as signature/questionID.
        assertEquals(setOf("$signature/${question.id}"), state["training"].asJsonObject["records"].asJsonObject.keySet())
        assertEquals(progress, LearningBackup.decode(bytes, catalog).state)
    }

    @Test
    fun searchFindsTopicTermAndFormula() {
        val index = LearningSearchState.require(app, catalog, LearnerProfile()).index
        assertEquals("ohm", index.search("ohmsche Gesetz", LearningSearchIndex.Kind.TOPIC).first().topicID)
        assertEquals("widerstand", index.search("Widerstand", LearningSearchIndex.Kind.TERM).first().termID)
        assertEquals("U = R · I", index.search("U = R · I", LearningSearchIndex.Kind.FORMULA).first().title)
    }

    @Test
    fun catalogBreakingARuleIsRejected() {
        val text = String(asset("learning-catalog.json"))
        val signatures = String(asset("iphone-signaturen.json"))
        // Each call parses a fresh copy of the catalog text, so one edit never carries into the
        // next case.
        fun broken(change: (com.google.gson.JsonObject) -> Unit) =
            JsonParser.parseString(text).asJsonObject.also(change).toString()
        // The unchanged catalog decodes and accepts the signatures, so each later rejection comes
        // from its single edit.
        assertNotNull(Catalog.decode(text).withIphoneSignatures(signatures, text).iphone)
        // Points the correct answer of the first choice unit at the ID "fehlt", which the test
        // expects decode to reject.
        val wrongAnswer = broken {
            it["topics"].asJsonArray[0].asJsonObject["units"].asJsonArray.map { unit -> unit.asJsonObject }
                .first { unit -> unit.has("choice") }["choice"].asJsonObject.addProperty("correctAnswerID", "fehlt")
        }
        assertThrows(IllegalArgumentException::class.java) { Catalog.decode(wrongAnswer) }
        // Adds "ohm" to the topic list of the second group; decode is expected to reject this.
        val unlistedStop = broken { it["groups"].asJsonArray[1].asJsonObject["topicIDs"].asJsonArray.add("ohm") }
        assertThrows(IllegalArgumentException::class.java) { Catalog.decode(unlistedStop) }
        // Changing only the version must make decoding together with the signatures file fail.
        val otherCatalog = broken { it.addProperty("version", "2027-01") }
        assertThrows(IllegalArgumentException::class.java) {
            Catalog.decode(otherCatalog).withIphoneSignatures(signatures, otherCatalog)
        }
    }
}
