/*
 * Checks that learning backups turn oversized, malformed, foreign, newer or inconsistent input
 * into a specific BackupError, and fixes the behaviour of reminder times, photo cropping and
 * sampling, and the size limits and share name of learning PDFs. Each test builds its inputs
 * inline and compares either the returned value or the error kind of the exception thrown. For
 * backups, backupError sends raw bytes through LearningBackup.decode, so each rejection case reads
 * as one assertion. All backup cases run against the catalog of the running LearningApp, which is
 * taken lazily once the Robolectric application exists.
 */
package at.melratec.pro

import androidx.exifinterface.media.ExifInterface
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    /**
     * Read on first use inside a test, from the application Robolectric created for it. getOrThrow
     * turns a failed store load into an error in that test instead of a missing catalog.
     */
    private val catalog by lazy { (RuntimeEnvironment.getApplication() as LearningApp).storeResult.getOrThrow().catalog }

    /**
     * Expects decode to throw LearningBackupException and returns only its error field, so the
     * cases compare enum values rather than message texts.
     */
    private fun backupError(bytes: ByteArray): BackupError =
        assertThrows(LearningBackupException::class.java) { LearningBackup.decode(bytes, catalog) }.error

    /**
     * Kotlin's toByteArray encodes as UTF-8, so the JSON literals reach decode as UTF-8 bytes.
     */
    private fun backupError(json: String) = backupError(json.toByteArray())

    @Test
    fun learningBackupRejectsBadInput() {
        // The input is one byte over MAXIMUM_BYTES and made only of spaces, which is not a valid
        // document either. Getting TOO_LARGE rather than INVALID shows the size limit is judged
        // before the content.
        assertEquals(BackupError.TOO_LARGE, backupError(ByteArray(LearningBackup.MAXIMUM_BYTES + 1) { ' '.code.toByte() }))
        // Text that is not JSON counts as INVALID. So does a known format whose version is a
        // string rather than a number; neither becomes a format error.
        assertEquals(BackupError.INVALID, backupError("kein JSON"))
        assertEquals(BackupError.INVALID, backupError("""{"format":"melratec-learning-backup","version":"1"}"""))
        // A foreign format name gives WRONG_FORMAT. Both known format names with version 2 give
        // NEWER_VERSION, so both names are recognised, while version 0 is INVALID.
        assertEquals(BackupError.WRONG_FORMAT, backupError("""{"format":"andere-app","version":1}"""))
        assertEquals(BackupError.NEWER_VERSION, backupError("""{"format":"melratec-learning-backup","version":2}"""))
        assertEquals(BackupError.NEWER_VERSION, backupError("""{"format":"melratec-android-learning-backup","version":2}"""))
        assertEquals(BackupError.INVALID, backupError("""{"format":"melratec-android-learning-backup","version":0}"""))
        // decodeAndroid reports a top-level JSON array as WRONG_FORMAT, not as INVALID.
        assertEquals(BackupError.WRONG_FORMAT,
            assertThrows(LearningBackupException::class.java) { LearningBackup.decodeAndroid("[]".toByteArray()) }.error)
        // A creation time after 2100 and a reading position outside the topic fail validation.
        val topic = catalog.orderedTopics.first()
        // Validation also runs on the writing side: encoded throws before any bytes are produced.
        assertEquals(BackupError.INVALID, assertThrows(LearningBackupException::class.java) {
            LearningBackup(Instant.parse("2200-01-01T00:00:00Z"), catalog.version, LearningProgress()).encoded(catalog)
        }.error)
        assertEquals(BackupError.INVALID, assertThrows(LearningBackupException::class.java) {
            // ReadingPosition(topic.blocks.size) is one past the last block index, the first
            // position out of range. preview therefore fails for a position equal to the block
            // count.
            LearningBackup(Instant.now(), catalog.version,
                LearningProgress(positions = mapOf(topic.key to ReadingPosition(topic.blocks.size)))).preview(catalog)
        }.error)
    }

    @Test
    fun iphoneBackupFormatRejectsBadState() {
        // A freshly encoded empty backup, parsed into a Gson tree. Each case below changes exactly
        // one field of this otherwise valid document, and deepCopy keeps good unchanged between
        // cases.
        val good = JsonParser.parseString(String(LearningBackup(Instant.now(), catalog.version, LearningProgress()).encoded(catalog))).asJsonObject
        val noState = good.deepCopy().apply { remove("state") }
        assertEquals(BackupError.INVALID, backupError(noState.toString()))
        // A newer schemaVersion inside state counts as INVALID, not as the NEWER_VERSION that the
        // first test gets from the outer version field.
        val newerSchema = good.deepCopy().apply { getAsJsonObject("state").addProperty("schemaVersion", 3) }
        assertEquals(BackupError.INVALID, backupError(newerSchema.toString()))
        // A catalogVersion holding a relative path such as ../x is refused as INVALID.
        val badVersion = good.deepCopy().apply { addProperty("catalogVersion", "../x") }
        assertEquals(BackupError.INVALID, backupError(badVersion.toString()))
    }

    @Test
    fun reminderTimeNextAndAfterFiring() {
        // A fixed zone makes the expected slots independent of the machine's default time zone.
        val zone = ZoneId.of("Europe/Vienna")
        val morning = ZonedDateTime.of(2026, 3, 10, 10, 0, 0, 0, zone)
        // At 10:00 the 18:00 slot is still ahead, so next returns 18:00 on the same day with
        // minutes and seconds at zero.
        assertEquals(morning.withHour(18), ReminderTime.next(morning, 18, 0))
        // The slot itself is already past, so the next one is tomorrow.
        assertEquals(morning.plusDays(1).withHour(10), ReminderTime.next(morning, 10, 0))
        // Fired 30 s early: the same slot is not taken again.
        val early = morning.withHour(17).withMinute(59).withSecond(30)
        // At 17:59:30 next would still return today's 18:00. afterFiring skips that slot and
        // returns 18:00 on the following day.
        assertEquals(morning.plusDays(1).withHour(18), ReminderTime.afterFiring(early, 18, 0))
        // Hour 24 is refused with IllegalArgumentException instead of rolling over to the next
        // day.
        assertThrows(IllegalArgumentException::class.java) { ReminderTime.next(morning, 24, 0) }
        // label pads hour and minute to two digits each.
        assertEquals("07:05", ReminderTime.label(7, 5))
    }

    @Test
    fun photoGeometryCropsSamplesAndRotates() {
        // The expected values fit a 512 square. 1024×768 scales by 512/768 to 682.667×512, and
        // centring gives left = (512 − 682.667) / 2 = −85.333 with top 0.
        val landscape = PhotoGeometry.cover(1024, 768)
        assertEquals(-85.333, landscape.left, 0.001)
        assertEquals(0.0, landscape.top, 0.001)
        assertEquals(512.0, landscape.height, 0.001)
        // Portrait input mirrors the landscape case: the overflow moves to the vertical axis, so
        // top is −85.333 and left is 0.
        val portrait = PhotoGeometry.cover(768, 1024)
        assertEquals(0.0, portrait.left, 0.001)
        assertEquals(-85.333, portrait.top, 0.001)
        // sampleSize leaves a 600×900 image at 1 and returns 4 for 4096×3072.
        assertEquals(1, PhotoGeometry.sampleSize(600, 900))
        assertEquals(4, PhotoGeometry.sampleSize(4096, 3072))
        // A zero dimension is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { PhotoGeometry.cover(0, 10) }
        // degrees maps the EXIF orientation constants to their rotation in degrees, with
        // ORIENTATION_NORMAL as 0.
        assertEquals(listOf(90, 180, 270, 0), listOf(
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_180,
            ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_NORMAL,
        ).map(PhotoGeometry::degrees))
    }

    @Test
    fun learningPdfRequestLimits() {
        // Builds a request with one section holding the given number of blocks; body is the middle
        // argument of each ReadingBlock.
        fun request(blocks: Int, body: String = "") =
            LearningPdfRequest("Thema", false, listOf(LearningPdfSection("A", List(blocks) { ReadingBlock("", body, "") }, false, "", "")))
        // 160 blocks pass and 161 fail with TOO_LARGE, so the block limit is inclusive at 160.
        request(160).checkSize()
        assertEquals(LearningPdfError.Kind.TOO_LARGE, assertThrows(LearningPdfError::class.java) { request(161).checkSize() }.kind)
        // A single body of 200000 characters passes and one of 200001 fails, so the text limit is
        // inclusive too.
        request(1, "x".repeat(200_000)).checkSize()
        assertThrows(LearningPdfError::class.java) { request(1, "x".repeat(200_001)).checkSize() }
        // A topic copied with no readings and no recap is refused by LearningPdfRequest.topic as
        // EMPTY.
        val empty = catalog.orderedTopics.first().copy(readings = emptyList(), recap = emptyList())
        assertEquals(LearningPdfError.Kind.EMPTY, assertThrows(LearningPdfError::class.java) { LearningPdfRequest.topic(empty) }.kind)
        // shareName writes the umlaut as ue and turns the ampersand with its surrounding spaces
        // into one hyphen, so "Schütz & Relais" becomes Schuetz-Relais after a fixed prefix, with
        // a .pdf ending.
        assertEquals("MelraTec-Schuetz-Relais.pdf", LearningPdfRequest.shareName("Schütz & Relais"))
    }
}
