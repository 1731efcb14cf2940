/*
 * Opens the real app database through DatabaseModule.provideDatabase and checks three things: the
 * schema version on a fresh install, the DAO's status-guarded updates, and the upgrade from a
 * version 2 file built by hand. The upgrade test writes a raw SQLite file under the same database
 * name first, so Room finds an old schema and migrates it. It also checks what happens at open: an
 * upload that was still UPLOADING is marked FAILED with a user-facing error. Each open stores its
 * instance in the database field, and the @After method closes whichever instance was opened last.
 */
package com.telvovex.app.data.local.db

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.telvovex.app.data.local.db.entity.RecordingFileEntity
import com.telvovex.app.di.DatabaseModule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TelvoVexDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The field is nullable, so close() does nothing when a test never opened the database. Each
     * call to open() replaces it.
     */
    private var database: TelvoVexDatabase? = null

    @After
    fun close() {
        database?.close()
    }

    private fun open() = DatabaseModule.provideDatabase(context).also { database = it }

    /**
     * Only the two statuses vary. Every other column gets a fixed value, and the recording helper
     * passes no version.
     */
    private fun recording(uploadStatus: String, transcriptionStatus: String) = RecordingFileEntity(
        fileName = "a.wav", filePath = "/x/a.wav", fileSize = 10, duration = 1, downloadedAt = 1,
        newExpiresAt = 1, transcriptionStatus = transcriptionStatus, transcriptionContent = null,
        ossFileUrl = null, summaryStatus = "NONE", summaryContent = null, createdAt = 1, updatedAt = 1,
        uploadStatus = uploadStatus
    )

    @Test
    fun freshInstallOpensAtVersion17AndGuardsMatchStoredStatuses() = runBlocking {
        val db = open()
        // Reads the version stored in the SQLite file, so a new migration must raise this expected
        // value.
        assertEquals(17, db.openHelper.readableDatabase.version)
        val dao = db.recordingFilesDao()

        // Rows are written with enum names (LOCAL, UPLOADED, NONE); the guards must accept them.
        val local = dao.insertRecording(recording("LOCAL", "NONE"))
        // The DAO calls return how many rows they changed. A result of 1 means the guard accepted
        // the stored "LOCAL"; 0 would mean the WHERE clause did not match.
        assertEquals(1, dao.claimLocalOwner(local, owner = 7))

        val uploaded = dao.insertRecording(recording("UPLOADED", "NONE"))
        // The model must be captured before the prepare step, because the prepared row is expected
        // to carry "m1".
        assertEquals(1, dao.captureTranscriptionModel(uploaded, owner = 7, model = "m1"))
        assertEquals(1, dao.prepareTranscription(uploaded, owner = 7, updatedAt = 2))
        val prepared = dao.getRecordingByIdSync(uploaded)!!
        assertEquals("m1", prepared.transcriptionAsrModel)
        // After one prepare with updatedAt 2, the row's version is expected to be 2.
        assertEquals(2L, prepared.version)

        dao.insertRecording(recording("FAILED", "FAILED"))
        // Only the row marked FAILED is returned. The LOCAL and UPLOADED rows inserted earlier are
        // left out.
        assertEquals(listOf("FAILED"), dao.getFailedOrInterruptedUploads().map { it.uploadStatus })
    }

    @Test
    fun version2DatabaseIsMigratedAndInterruptedUploadsFailOnOpen() = runBlocking {
        // Uses the same file name that provideDatabase opens, so the next open() upgrades this
        // file and does not create a new one.
        val file = context.getDatabasePath("recorder_card_db").apply { parentFile?.mkdirs() }
        // use closes the raw handle before Room opens the same file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE recording_files (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, fileName TEXT NOT NULL, filePath TEXT, fileSize INTEGER NOT NULL, duration INTEGER NOT NULL, downloadedAt INTEGER NOT NULL, newExpiresAt INTEGER NOT NULL, transcriptionStatus TEXT NOT NULL COLLATE NOCASE, transcriptionContent TEXT, ossFileUrl TEXT, summaryStatus TEXT NOT NULL COLLATE NOCASE, summaryContent TEXT, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL)")
            old.execSQL("CREATE TABLE transcription_segments (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, fileId INTEGER NOT NULL, speaker TEXT NOT NULL, startTime INTEGER NOT NULL, endTime INTEGER NOT NULL, content TEXT NOT NULL)")
            old.execSQL("CREATE INDEX index_transcription_segments_fileId_startTime ON transcription_segments (fileId, startTime)")
            old.execSQL("CREATE TABLE paired_device (id INTEGER NOT NULL, deviceName TEXT NOT NULL, deviceMac TEXT, deviceUuid TEXT, lastConnectedAt INTEGER NOT NULL, PRIMARY KEY(id))")
            old.execSQL("CREATE TABLE device_info (id INTEGER NOT NULL, batteryLevel INTEGER NOT NULL, firmwareVersion TEXT NOT NULL, noiseReductionLevel INTEGER NOT NULL, gainLevel INTEGER NOT NULL, newFileCount INTEGER NOT NULL, PRIMARY KEY(id))")
            old.execSQL("INSERT INTO recording_files (fileName, filePath, fileSize, duration, downloadedAt, newExpiresAt, transcriptionStatus, summaryStatus, createdAt, updatedAt) VALUES ('old.wav', '/x/old.wav', 5, 1, 1, 1, 'COMPLETED', 'NONE', 1, 1)")
            // Setting user_version to 2 makes Room run every migration from version 2 up to the
            // current one.
            old.version = 2
        }

        val migrated = open().recordingFilesDao()
        val row = migrated.getRecordingByFileName("old.wav")!!
        assertEquals("COMPLETED", row.transcriptionStatus)
        // uploadStatus did not exist in version 2, so a migrated row must have null there.
        assertNull(row.uploadStatus)

        // An upload still running when the process ended is marked failed on the next open.
        migrated.updateEntity(row.copy(uploadStatus = "UPLOADING"))
        // The database must be closed first. The open-time recovery runs only when the file is
        // opened again.
        database?.close()
        val reopened = open().recordingFilesDao().getRecordingByIdSync(row.id)!!
        assertEquals("FAILED", reopened.uploadStatus)
        assertEquals("上次同步意外中断，请重试", reopened.transcriptionError)
    }
}
