/*
 * Converts recording rows between stored entities and domain models, and routes every read and
 * write through the DAO. Read methods take DAO queries and map each result to the domain model, so
 * callers never see entities. Insert fills in a missing owner from the current backend session.
 * Update first reads the stored row so that its request id, model, owner and local-edit flag are
 * kept. Title and summary changes go straight to dedicated DAO calls with a fresh timestamp.
 */
package com.telvovex.app.data.repository

import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.local.db.dao.RecordingFilesDao
import com.telvovex.app.data.local.db.entity.RecordingFileEntity
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.model.SummaryStatus
import com.telvovex.app.domain.model.TranscriptionStatus
import com.telvovex.app.domain.model.UploadStatus
import com.telvovex.app.domain.repository.IRecordingRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * One shared instance is injected; the class keeps no state of its own beyond the DAO and the
 * backend client.
 */
@Singleton
class RecordingRepository @Inject constructor(
    private val recordingFilesDao: RecordingFilesDao,
    private val backendApiClient: BackendApiClient
) : IRecordingRepository {

    /**
     * Each list emitted by the DAO is converted in full, so the order of the results is whatever
     * order the DAO query gives.
     */
    override fun getAllRecordings(): Flow<List<RecordingFile>> {
        return recordingFilesDao.getAllRecordings().map { entities -> entities.map { it.toDomain() } }
    }

    /**
     * Emits null while no row has this id, and the null passes through the mapping unchanged.
     */
    override fun getRecordingById(id: Long): Flow<RecordingFile?> {
        return recordingFilesDao.getRecordingById(id).map { it?.toDomain() }
    }

    override suspend fun findRecordingByFileName(fileName: String): RecordingFile? {
        return recordingFilesDao.getRecordingByFileName(fileName)?.toDomain()
    }

    /**
     * Returns the Long that the DAO insert gives back. For example, a recording with a null owner
     * and a session whose userId is "u1" is stored with owner "u1". With no session, the owner is
     * stored as null.
     */
    override suspend fun insertRecording(recordingFile: RecordingFile): Long {
        // Fall back to the signed-in backend user when the recording has no owner yet
        val ownerUserId = recordingFile.ownerUserId ?: backendApiClient.currentSession()?.userId
        return recordingFilesDao.insertRecording(recordingFile.toEntity().copy(ownerUserId = ownerUserId))
    }

    override suspend fun updateRecording(recordingFile: RecordingFile) {
        // Only the first emission of the flow is taken, as a snapshot. If no row exists, the
        // method returns without writing anything.
        val current = recordingFilesDao.getRecordingById(recordingFile.id).first() ?: return
        // Keep stored fields the domain model does not carry, and never clear the local-edit flag
        recordingFilesDao.updateRecording(
            recordingFile.toEntity().copy(
                transcriptionRequestId = current.transcriptionRequestId,
                transcriptionAsrModel = current.transcriptionAsrModel,
                ownerUserId = current.ownerUserId,
                summaryEditedLocally = current.summaryEditedLocally || recordingFile.summaryEditedLocally
            )
        )
    }

    /**
     * Passes the current wall-clock time in milliseconds along with the new title.
     */
    override suspend fun updateTitle(id: Long, title: String) {
        recordingFilesDao.updateTitle(id, title, System.currentTimeMillis())
    }

    /**
     * Uses the DAO's local-summary update, not the full-row update, and stamps it with the current
     * time in milliseconds.
     */
    override suspend fun updateSummary(id: Long, content: String) {
        recordingFilesDao.updateLocalSummary(id, content, System.currentTimeMillis())
    }

    /**
     * The domain model is turned back into a complete entity, including its id, before it is
     * handed to the DAO.
     */
    override suspend fun deleteRecording(recordingFile: RecordingFile) {
        recordingFilesDao.deleteRecording(recordingFile.toEntity())
    }

    /**
     * Status columns are stored as strings and parsed here with each enum's fromString. This is
     * the reverse of toEntity.
     */
    private fun RecordingFileEntity.toDomain(): RecordingFile = RecordingFile(
        id = id,
        fileName = fileName,
        title = title,
        audioFormat = audioFormat,
        filePath = filePath,
        fileSize = fileSize,
        duration = duration,
        downloadedAt = downloadedAt,
        newExpiresAt = newExpiresAt,
        transcriptionStatus = TranscriptionStatus.fromString(transcriptionStatus),
        transcriptionContent = transcriptionContent,
        ossFileUrl = ossFileUrl,
        summaryStatus = SummaryStatus.fromString(summaryStatus),
        summaryContent = summaryContent,
        createdAt = createdAt,
        updatedAt = updatedAt,
        backendFileId = backendFileId,
        backendSha256 = backendSha256,
        uploadStatus = UploadStatus.fromString(uploadStatus),
        transcribeTaskId = transcribeTaskId,
        transcriptionRequestId = transcriptionRequestId,
        ownerUserId = ownerUserId,
        summaryEditedLocally = summaryEditedLocally,
        transcriptionError = transcriptionError
    )

    /**
     * Enum fields are stored by their name, so reading them back relies on fromString accepting
     * those names.
     */
    private fun RecordingFile.toEntity(): RecordingFileEntity = RecordingFileEntity(
        id = id,
        fileName = fileName,
        title = title,
        audioFormat = audioFormat,
        filePath = filePath,
        fileSize = fileSize,
        duration = duration,
        downloadedAt = downloadedAt,
        newExpiresAt = newExpiresAt,
        transcriptionStatus = transcriptionStatus.name,
        transcriptionContent = transcriptionContent,
        ossFileUrl = ossFileUrl,
        summaryStatus = summaryStatus.name,
        summaryContent = summaryContent,
        createdAt = createdAt,
        updatedAt = updatedAt,
        backendFileId = backendFileId,
        backendSha256 = backendSha256,
        uploadStatus = uploadStatus.name,
        transcribeTaskId = transcribeTaskId,
        transcriptionRequestId = transcriptionRequestId,
        ownerUserId = ownerUserId,
        summaryEditedLocally = summaryEditedLocally,
        transcriptionError = transcriptionError
    )
}
