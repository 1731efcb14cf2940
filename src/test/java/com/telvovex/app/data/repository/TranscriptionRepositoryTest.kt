/*
 * Builds a TranscriptionRepository over a fresh database, reopened preferences and the backend
 * test server, then drives a recording from upload through transcription to summary. The checks
 * cover the stored row, its segments and the backend's request log. The same repository is set on
 * the test application and is used by the workers that TranscriptionWorkerFactory builds for
 * WorkManager. The executor is synchronous, and each worker's delay and constraints are released
 * through the test driver. The backend rule and the sign-in in setUp give every test a new
 * signed-in session.
 */
package com.telvovex.app.data.repository

import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendSessionStore
import com.telvovex.app.data.local.datastore.DevicePreferences
import com.telvovex.app.data.local.db.TelvoVexDatabase
import com.telvovex.app.data.local.db.entity.RecordingFileEntity
import com.telvovex.app.data.network.AsrService
import com.telvovex.app.data.network.OssUploadService
import com.telvovex.app.data.utils.NetworkUtils
import com.telvovex.app.data.worker.RecordingUploadWorker
import com.telvovex.app.data.worker.TranscriptionWorker
import com.telvovex.app.data.worker.TranscriptionWorkerFactory
import com.telvovex.app.di.DatabaseModule
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.model.SummaryStatus
import com.telvovex.app.domain.model.TranscriptionStatus
import com.telvovex.app.testing.BackendTestServer
import com.telvovex.app.testing.DevicePreferencesStore
import com.telvovex.app.testing.EntryPointTestApplication
import com.telvovex.app.testing.toneWav
import com.telvovex.app.testing.useWifi
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A recording's way through the backend stand-in: upload, transcription task, polling, stored
 * segments and summary, a summary made again with another template, and the same path run by the
 * workers through WorkManager.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = EntryPointTestApplication::class)
class TranscriptionRepositoryTest {
    @get:Rule
    val backend = BackendTestServer()

    private val app = ApplicationProvider.getApplicationContext<EntryPointTestApplication>()
    private val client = BackendApiClient(app, BackendSessionStore(app))
    /**
     * Set again in setUp before each test, so no test sees another test's database or repository.
     */
    private lateinit var database: TelvoVexDatabase
    private lateinit var preferences: DevicePreferences
    private lateinit var repository: TranscriptionRepository
    private lateinit var recordings: RecordingRepository

    @Before
    fun setUp() = runBlocking {
        DevicePreferencesStore.reopen()
        database = DatabaseModule.provideDatabase(app)
        preferences = DevicePreferences(app)
        repository = TranscriptionRepository(
            app, database.transcriptionSegmentsDao(), database.recordingFilesDao(), database.pairedDeviceDao(),
            database.deviceInfoDao(), client, OssUploadService.getInstance(), AsrService.getInstance(), preferences,
            NetworkUtils(app)
        )
        recordings = RecordingRepository(database.recordingFilesDao(), client)
        app.transcriptionRepository = repository
        // SynchronousExecutor runs each worker on the thread that releases it, which keeps these
        // tests deterministic.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setWorkerFactory(TranscriptionWorkerFactory()).setExecutor(SynchronousExecutor()).build()
        )
        // On Wi-Fi with internet, so uploads need no mobile-data permission.
        app.useWifi()
        // Logs out first so signIn does not reuse a session left by another test class.
        client.logout()
        backend.signIn(client)
        // Every test starts with template "1". The regeneration test switches to "3".
        repository.setSummarizeTemplate("1")
    }

    @After
    fun tearDown() {
        database.close()
    }

    @Test
    fun uploadedRecordingIsTranscribedAndItsSummaryStored() = runBlocking {
        // 25 s: speech, ten silent seconds, speech again.
        val fileId = record("meeting.wav", seconds = 25, silentFrom = 10, silentTo = 20)

        // skipInitialDelay makes the upload run at once, and true reports that it succeeded.
        assertTrue(repository.autoUploadRecording(fileId, skipInitialDelay = true))
        assertTrue(row(fileId).ossFileUrl!!.endsWith("-meeting.wav"))
        // The owner returned here must be passed to transcribeForOwner, which works on the row
        // only for that owner.
        val owner = repository.prepareTranscription(fileId, "volcengine_doubao_2_0")
        repository.transcribeForOwner(fileId, owner, "周会", null)
        val taskId = row(fileId).transcribeTaskId!!
        // The entity stores statuses as lowercase strings. The domain model maps them to enums, as
        // the checks below show.
        assertEquals("processing", row(fileId).transcriptionStatus)

        // A single poll of the task must be enough to store the result, its segments and its
        // summary.
        repository.syncBackendTranscribeTask(taskId)

        val stored = recordings.getRecordingById(fileId).first()!!
        assertEquals(TranscriptionStatus.COMPLETED, stored.transcriptionStatus)
        assertEquals(SummaryStatus.COMPLETED, stored.summaryStatus)
        assertEquals("会议：meeting", stored.title)
        assertTrue(stored.summaryContent!!.startsWith("# 会议摘要\n\n【会议】2 位发言者，2 段发言，时长 00:25。"))
        val segments = repository.getSegmentsForFile(fileId).first()
        // The silent gap splits the speech into a first segment starting at 0 s and a second
        // starting at 20 s, each with its own speaker.
        assertEquals(listOf("发言者1" to 0, "发言者2" to 20), segments.map { it.speaker to it.startTime })
        assertTrue(segments[1].content.startsWith("发言片段 2（00:20–00:25）"))
        // One PUT to object storage: the transcription finds the file already uploaded.
        assertEquals(listOf("POST v1/oss/upload-prepare", "PUT oss", "POST v1/oss/upload-complete", "POST v1/oss/upload-prepare"),
            backend.server.requestLog().filter { "oss" in it }.map { it.substringBefore(" /") })
    }

    @Test
    fun summaryIsMadeAgainWithAnotherTemplateAfterFailures() = runBlocking {
        val fileId = record("interview.wav", seconds = 12)
        repository.autoUploadRecording(fileId, skipInitialDelay = true)
        // The summary made with the task and the first attempt made again both fail.
        backend.server.failNextSummaries(2)
        repository.transcribeForOwner(fileId, repository.prepareTranscription(fileId, null), null, null)
        val taskId = row(fileId).transcribeTaskId!!
        repository.syncBackendTranscribeTask(taskId)
        // The summary that comes with the task fails, but the transcription itself is still
        // stored.
        assertEquals("failed", row(fileId).summaryStatus)

        repository.setSummarizeTemplate("3")
        repository.summarize(fileId)

        val stored = row(fileId)
        assertEquals("completed", stored.summaryStatus)
        // The new summary reuses the existing task and does not start a new transcription.
        assertEquals(taskId, stored.transcribeTaskId)
        assertTrue(stored.summaryContent!!.contains("【讨论摘要】2 位发言者"))
        assertTrue(stored.summaryContent!!.contains("- 按“讨论焦点”整理本次录音"))
        // Exactly two summary requests reach this task's endpoint.
        assertEquals(2, backend.server.requestLog().count { it == "POST v1/transcribe/tasks/$taskId/summary" })
    }

    @Test
    fun workersUploadALargeRecordingInPartsAndTranscribeIt() = runBlocking {
        // Must be on before enqueueAutoUpload, which is expected to return true here.
        preferences.setAutoUploadEnabled(true)
        // Over 8 MiB: the upload goes to object storage in parts.
        val fileId = record("long.wav", seconds = 280)
        val workManager = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!

        assertTrue(repository.enqueueAutoUpload(fileId))
        val upload = workManager.getWorkInfosByTag(RecordingUploadWorker.TAG).get().single().id
        // Under the test driver, work stays enqueued until both its initial delay and its
        // constraints are marked met.
        driver.setInitialDelayMet(upload)
        driver.setAllConstraintsMet(upload)
        awaitFinished(upload)
        assertEquals("UPLOADED", row(fileId).uploadStatus)
        // A multipart upload of this recording takes exactly two PUTs to object storage.
        assertEquals(2, backend.server.requestLog().count { it.startsWith("PUT oss") })

        val owner = repository.prepareTranscription(fileId, null)
        // enqueue returns the unique work name, and the test looks up that work's id through the
        // name.
        val work = TranscriptionWorker.enqueue(app, fileId, "long.wav", null, null, owner)
        val transcription = workManager.getWorkInfosForUniqueWork(work).get().single().id
        driver.setAllConstraintsMet(transcription)
        // Waits for the transcription work to finish and requires that it SUCCEEDED.
        assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished(transcription))

        // The home screen's background sync polls the task and stores the result.
        repository.syncPendingTranscriptions()
        val stored = row(fileId)
        assertEquals("completed", stored.transcriptionStatus)
        assertEquals("completed", stored.summaryStatus)
        assertEquals(28, repository.getSegmentsForFile(fileId).first().size)

        // Signing out cancels the account's queued work.
        repository.enqueueAutoUpload(record("later.wav", seconds = 2))
        client.logout()
        // The first upload has already finished and is excluded. The only other upload work,
        // queued just before the logout, must be CANCELLED.
        val pending = workManager.getWorkInfosByTag(RecordingUploadWorker.TAG).get().filter { it.id != upload }
        assertEquals(listOf(WorkInfo.State.CANCELLED), pending.map { it.state })
    }

    /**
     * Reads the raw entity, so statuses appear as their stored strings and not as domain enums.
     */
    private suspend fun row(fileId: Long): RecordingFileEntity = database.recordingFilesDao().getRecordingByIdSync(fileId)!!

    /** A 16 kHz mono PCM WAV of a tone, silent in [silentFrom, silentTo) seconds, saved as a recording. */
    private suspend fun record(name: String, seconds: Int, silentFrom: Int = seconds, silentTo: Int = seconds): Long {
        // Each recording gets its own random directory, so equal file names never share a path.
        val file = File(File(app.filesDir, "${UUID.randomUUID()}").apply { mkdirs() }, name)
        file.writeBytes(toneWav(seconds, silentFrom, silentTo))
        val now = System.currentTimeMillis()
        return recordings.insertRecording(
            RecordingFile(
                fileName = name, filePath = file.absolutePath, fileSize = file.length(), duration = seconds,
                downloadedAt = now, newExpiresAt = now, transcriptionStatus = TranscriptionStatus.NONE,
                transcriptionContent = null, ossFileUrl = null, summaryStatus = SummaryStatus.NONE,
                summaryContent = null, createdAt = now, updatedAt = now
            )
        )
    }

    private fun awaitFinished(id: UUID): WorkInfo.State {
        // Polls the state every 20 ms for up to 20 s, returning the first finished state. If the
        // work is still running at the deadline, the test fails.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            val state = WorkManager.getInstance(app).getWorkInfoById(id).get()!!.state
            if (state.isFinished) return state
            Thread.sleep(20)
        }
        error("work $id did not finish")
    }
}
