/*
 * Runs SeedDemoRecordingUseCase twice against a fresh database and reopened preferences. It checks
 * that only the first run inserts a recording, and that the inserted row is a completed
 * transcription whose audio file exists and matches its stored size.
 */
package com.telvovex.app.domain.usecase

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendSessionStore
import com.telvovex.app.data.local.datastore.DevicePreferences
import com.telvovex.app.data.local.demo.DemoRecordingDataSource
import com.telvovex.app.data.repository.RecordingRepository
import com.telvovex.app.di.DatabaseModule
import com.telvovex.app.domain.model.TranscriptionStatus
import com.telvovex.app.testing.DevicePreferencesStore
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
class SeedDemoRecordingUseCaseTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val database = DatabaseModule.provideDatabase(context)

    @After
    fun close() = database.close()

    @Test
    fun demoRecordingIsSeededOnce() = runBlocking {
        // Reopened before the use case is built, so the seeded mark is read from the reopened
        // store.
        DevicePreferencesStore.reopen()
        val repository = RecordingRepository(
            DatabaseModule.provideRecordingFilesDao(database),
            BackendApiClient(context, BackendSessionStore(context))
        )
        val seed = SeedDemoRecordingUseCase(repository, DemoRecordingDataSource(context), DevicePreferences(context))

        // The first run returns the new row's id, which must be positive.
        val id = seed().getOrThrow()
        assertTrue(id > 0)
        // The second run returns 0, meaning nothing was inserted, and single() below confirms
        // there is one row.
        assertEquals(0L, seed().getOrThrow())

        val demo = repository.getAllRecordings().first().single()
        assertEquals(id, demo.id)
        // The demo is stored with its transcription already COMPLETED.
        assertEquals(TranscriptionStatus.COMPLETED, demo.transcriptionStatus)
        val audio = File(demo.filePath!!)
        // The stored size must equal the length of the file actually written.
        assertEquals(audio.length(), demo.fileSize)
        // The first four bytes must be the RIFF tag that opens a WAV file.
        assertEquals("RIFF", String(audio.readBytes().copyOf(4)))
    }
}
