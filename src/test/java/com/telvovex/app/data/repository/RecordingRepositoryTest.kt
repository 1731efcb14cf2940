/*
 * Covers RecordingRepository's basic lifecycle and the BLE download path in
 * BleRecordingPersistence. A staged file is cut to its expected size and moved to its final name.
 * A second file with the same name and size but different bytes is refused, so the stored
 * recording stays as it was.
 */
package com.telvovex.app.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendSessionStore
import com.telvovex.app.di.DatabaseModule
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.model.SummaryStatus
import com.telvovex.app.domain.model.TranscriptionStatus
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecordingRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val database = DatabaseModule.provideDatabase(context)
    private val repository = RecordingRepository(
        DatabaseModule.provideRecordingFilesDao(database),
        BackendApiClient(context, BackendSessionStore(context))
    )

    @After
    fun close() = database.close()

    /**
     * Builds a recording with no title and both statuses NONE. Tests vary only the name, path and
     * size.
     */
    private fun recording(name: String, path: String?, size: Long) = RecordingFile(
        fileName = name, filePath = path, fileSize = size, duration = 3, downloadedAt = 1,
        newExpiresAt = 2, transcriptionStatus = TranscriptionStatus.NONE, transcriptionContent = null,
        ossFileUrl = null, summaryStatus = SummaryStatus.NONE, summaryContent = null, createdAt = 1
    )

    @Test
    fun recordingIsSavedListedRenamedAndDeleted() = runBlocking {
        val id = repository.insertRecording(recording("rec1.wav", "/music/rec1.wav", 100))
        // With no title set, displayTitle falls back to the file name.
        assertEquals(listOf("rec1.wav"), repository.getAllRecordings().first().map { it.displayTitle })

        repository.updateTitle(id, "周会")
        val renamed = repository.getRecordingById(id).first()!!
        assertEquals("周会", renamed.displayTitle)
        // The rename changes only the display title. Lookup by the original file name still finds
        // the same, updated recording.
        assertEquals(renamed, repository.findRecordingByFileName("rec1.wav"))

        repository.deleteRecording(renamed)
        assertTrue(repository.getAllRecordings().first().isEmpty())
    }

    @Test
    fun downloadedAudioIsTrimmedMovedAndNeverReplacedBySameSizeOtherAudio() = runBlocking {
        val dir = File(context.filesDir, "music").apply { mkdirs() }
        // The staged file holds 12 bytes, two more than the 10 expected.
        val staged = BleRecordingPersistence.createStagingFile(dir, "a.wav").apply { writeBytes(ByteArray(12) { 1 }) }
        val target = File(dir, "a.wav")
        // The stored size passed in is 0. persist must cut the file to expectedSize, so 12 bytes
        // become 10, and must store the destination path in place of the staging path.
        val id = BleRecordingPersistence.persist(repository, recording("a.wav", staged.path, 0), expectedSize = 10, destination = target)
        assertEquals(10L, target.length())
        assertEquals(target.absolutePath, repository.getRecordingById(id).first()!!.filePath)

        // Same name and size but other audio: the stored recording is kept, not reused or replaced.
        val other = BleRecordingPersistence.createStagingFile(dir, "a.wav").apply { writeBytes(ByteArray(10) { 2 }) }
        // runCatching keeps the exception so its message can be checked.
        val refused = runCatching {
            BleRecordingPersistence.persist(repository, recording("a.wav", other.path, 0), expectedSize = 10, destination = target)
        }
        assertEquals("Different recording with the same name; original retained", refused.exceptionOrNull()?.message)
        // The refused file adds no row.
        assertEquals(1, repository.getAllRecordings().first().size)
    }
}
