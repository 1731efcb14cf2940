/*
 * Another program's prepareTranscription: it keeps transcription tasks in a table of their own
 * (TranscriptionTasksDao, TaskStatus, UploadTaskBackendSync, tags), which nothing in this tree has.
 * It stays out of the build; the app prepares through PrepareTranscriptionBlock. The rest of this
 * piece (verifyLegacyOwnership, freezeTranscriptionModel, transcribeForOwner) is in
 * TranscriptionRepository.kt.
 */
package com.telvovex.app.data.repository

import com.telvovex.app.data.backend.BackendAccountContext
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendPrepareUploadRequest
import com.telvovex.app.data.backend.Sha256Utils
import com.telvovex.app.data.local.db.dao.RecordingFilesDao
import com.telvovex.app.data.local.db.entity.RecordingFileEntity
import com.telvovex.app.domain.repository.ITranscriptionRepository
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.first

@Singleton
open class TranscriptionRepository @Inject constructor(
    private val recordingFilesDao: RecordingFilesDao,
    private val transcriptionTasksDao: TranscriptionTasksDao,
    private val tagsDao: TagsDao,
    private val recordingTagsDao: RecordingTagsDao,
    private val preferenceDataStore: PreferenceDataStore,
    private val backendApiClient: BackendApiClient,
    private val uploadTaskBackendSync: UploadTaskBackendSync
) : ITranscriptionRepository {

    override suspend fun prepareTranscription(fileId: Long, selectedModel: String?): Long =
        withRecordingAccount(fileId, claimLocal = true, recoverLegacy = true) {
            val models = backendApiClient.asrModels()
            // selectedModel is used only if the backend lists it. Otherwise the frozen model must
            // be listed, or the call fails.
            val resolvedModel = selectedModel?.takeIf { it in models }
                ?: freezeTranscriptionModel(fileId).takeIf { it in models }
                ?: error("原模型已不可用")
            val existing = transcriptionTasksDao.getTaskByFileId(fileId)
            // A CANCELED task is reused. A pending, uploading, running or successful task returns
            // its id with no further work. No task or any other status creates a new one.
            val task = when (existing?.status) {
                TaskStatus.CANCELED -> existing
                TaskStatus.PENDING, TaskStatus.UPLOADING, TaskStatus.RUNNING,
                TaskStatus.SUCCESS -> return@withRecordingAccount existing.id.toLong()
                else -> createTranscriptionTask(fileId, resolvedModel)
            }
            // For example, a task set to UPLOADING 30 seconds ago counts as queued, so it is not
            // marked again.
            val alreadyQueued = task.status == TaskStatus.UPLOADING &&
                System.currentTimeMillis() - task.updatedAt < 120_000
            // If the update does not change exactly one row, the id is returned without uploading.
            if (!alreadyQueued && transcriptionTasksDao.markUpdating(task.id, TaskStatus.UPLOADING) != 1) {
                return@withRecordingAccount task.id.toLong()
            }
            if (!task.isAvailable) uploadTranscriptionTask(task.id) else task.id.toLong()
        }
}
