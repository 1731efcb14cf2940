/*
 * Runs transcription for local recordings under a backend account. prepareTranscription works
 * inside withRecordingAccount: it settles the ASR model against the backend's model list, reuses
 * or creates a task row, marks it UPLOADING and uploads it when needed. freezeTranscriptionModel
 * saves the model on the recording, so later attempts reuse it instead of picking a new one.
 * verifyLegacyOwnership claims a recording for an owner only after the backend confirms that the
 * recording's file and task are already known to the current account.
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

    /**
     * With no backendFileId, the claim is allowed only if no task or request id was ever recorded.
     * With an id, the local file is hashed and sent to prepareUpload.
     */
    private suspend fun verifyLegacyOwnership(recording: RecordingFileEntity, owner: Long) {
        val fileId = recording.backendFileId
        if (fileId == null) {
            check(recording.transcribeTaskId == null && recording.transcriptionRequestId == null) {
                "录音归属尚未确认"
            }
        } else {
            val file = recording.filePath?.let(::File)?.takeIf { it.isFile }
                ?: error("本地录音不存在")
            val sha256 = Sha256Utils.fileSha256(file)
            val response = backendApiClient.prepareUpload(
                BackendPrepareUploadRequest(
                    fileName = file.name,
                    fileSize = file.length(),
                    sha256 = sha256,
                    duration = recording.duration,
                    audioFormat = resolveAudioFormat(recording.audioFormat, file)
                )
            )
            // The backend must report needUpload false and the same file id. For example, stored
            // id 42 passes only if the response also says 42.
            check(!response.needUpload && response.fileId == fileId) { "录音属于其他账号，请使用原账号" }
            recording.transcribeTaskId?.let { taskId ->
                val task = backendApiClient.getTranscribeTask(taskId)
                // An existing transcribe task must point at the same backend file and hash as the
                // local file.
                check(task.recordingFileId == fileId && task.sha256 == sha256) { "转写任务归属尚未确认" }
            }
        }
        // Reached only when every check passed. In the first branch, backendFileId is null here.
        recordingFilesDao.claimVerifiedLegacyOwner(id = recording.id, userId = owner, backendFileId = fileId)
    }

    /**
     * Order of sources: the model already stored on the recording, then the existing task's model,
     * then selectedModel or the default from getAsrModel. If a request id exists but no model was
     * stored, it fails instead of guessing a model.
     */
    private suspend fun freezeTranscriptionModel(fileId: Long, selectedModel: String? = null): String {
        val recording = recordingFilesDao.getRecordingById(fileId).first() ?: error("录音不存在")
        recording.transcriptionAsrModel?.takeIf(String::isNotBlank)?.let { return it }
        val model = when {
            recording.transcribeTaskId != null -> {
                val task = backendApiClient.getTranscribeTask(recording.transcribeTaskId)
                task.asrModel?.takeIf(String::isNotBlank) ?: error("无法确认原转写模型，请刷新原任务后重试")
            }
            !recording.transcriptionRequestId.isNullOrBlank() -> error("原转写模型未保存，请先核查原任务，勿重复提交")
            selectedModel.isNullOrBlank() -> getAsrModel()
            else -> selectedModel
        }
        check(model.isNotBlank()) { "请选择转写模型" }
        // The coroutine context must carry BackendAccountContext, or the !! throws. The value is
        // read back after saving, so the caller gets what the database actually holds.
        recordingFilesDao.captureTranscriptionModel(fileId, coroutineContext[BackendAccountContext]!!.userId, model)
        return recordingFilesDao.getRecordingById(fileId).first()?.transcriptionAsrModel
            ?.takeIf(String::isNotBlank) ?: error("转写模型保存失败，请重试")
    }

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

    suspend fun transcribeForOwner(
        fileId: Long,
        owner: Long,
        recordingContext: String?,
        userHotwordTableId: Long?
    ) {
        // The current session's user is checked against owner before any work, so an account
        // switch stops the job.
        check(RecordingOwnership.canAccess(owner, backendApiClient.currentSession()?.userId)) {
            "账号已切换，任务已停止"
        }
        withRecordingAccount(fileId, claimLocal = false) {
            transcribe(fileId, recordingContext, userHotwordTableId)
        }
    }
}
