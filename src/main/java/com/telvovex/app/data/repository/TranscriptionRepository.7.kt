/*
 * Starts a manual transcription for a recording whose audio is already on the backend, keeping the
 * recording row's status in step with a backend create-task call. It needs the backend file id,
 * SHA-256 and local path, and throws before any write if one is missing. If a task is already
 * processing, it syncs that task and returns its id instead of submitting again. Otherwise it
 * marks the row processing with a request id, submits the task, and then stores the returned task
 * id. Failures split into uncertain submissions, which are marked pending and rethrown as
 * BackendSubmissionUncertainException, and everything else, which is marked FAILED.
 */
package com.telvovex.app.data.repository

import android.util.Log
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.local.db.dao.RecordingFilesDao
import com.telvovex.app.data.local.db.entity.RecordingFileEntity
import com.telvovex.app.domain.repository.ITranscriptionRepository
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 转写仓库
 */

@Singleton
class TranscriptionRepository @Inject constructor(
    private val recordingFilesDao: RecordingFilesDao,
    private val backendApiClient: BackendApiClient
) : ITranscriptionRepository {

    /**
     * 直接使用已上传的后端文件启动手动转写
     */
    private suspend fun startManualTranscribeWithUploadedFile(
        recording: RecordingFileEntity,
        recordingContext: String?,
        userHotwordTableId: Long?
    ): Long {
        val fileId = recording.id

        val backendFileId = recording.backendFileId
            ?: throw IllegalStateException("后台文件 ID 为空")
        val backendSha256 = recording.backendSha256
            ?: throw IllegalStateException("文件 SHA256 为空，无法转写")
        val filePath = recording.filePath
            ?: throw IllegalStateException("文件路径为空: $fileId")
        val audioFile = File(filePath)

        val existingTaskId = recording.transcribeTaskId
        // The status check ignores case, so "PROCESSING" with task id 42 returns 42 without
        // creating a second task.
        if (existingTaskId != null &&
            recording.transcriptionStatus.equals("processing", ignoreCase = true)) {
            syncBackendTranscribeTask(existingTaskId)
            return existingTaskId
        }

        // Reuse the pending request id so a resubmission stays idempotent on the backend
        val requestId = if (
            recording.transcriptionStatus.equals("processing", ignoreCase = true) &&
            !recording.transcriptionRequestId.isNullOrBlank()
        ) {
            // Reached only for a processing row with no task id, for example one whose earlier
            // submission never returned an id.
            recording.transcriptionRequestId
        } else {
            UUID.randomUUID().toString()
        }
        // This is set true only after the request is built, so a failed DAO write or request build
        // is never treated as uncertain.
        var submissionAttempted = false

        try {
            // Persisting the request id before the network call lets a later retry reuse it
            // through the branch above.
            recordingFilesDao.updateRecording(
                recording.copy(
                    transcriptionStatus = "processing",
                    lastSyncTime = System.currentTimeMillis(),
                    transcribeTaskId = null,
                    transcriptionRequestId = requestId,
                    errorMessage = null
                )
            )

            val audioFormat = recording.audioFormat
            val transcriptionModel = freezeTranscriptionModel(fileId)

            val createRequest = buildCreateTaskRequest(
                requestId,
                backendFileId,
                backendSha256,
                audioFile,
                recording.duration,
                audioFormat,
                transcriptionModel,
                recordingContext,
                userHotwordTableId
            )
            submissionAttempted = true

            val response = backendApiClient.createTranscribeTask(createRequest)

            Log.d("TranscriptionRepo", "转写任务创建成功: backendTaskId=${response.id}")

            // The status stays "processing", and the row now records the backend task id.
            updateRecordingStatusWithTaskId(
                fileId = fileId,
                status = "processing",
                content = null,
                taskId = response.id
            )

            return response.id

        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("TranscriptionRepo", "手动转写失败: ${e.message}", e)
            // Both conditions must hold; a rejected submission with a clear outcome still falls
            // through to FAILED.
            if (submissionAttempted && isBackendStateUncertain(e)) {
                updateSubmissionPending(
                    fileId = fileId,
                    message = e.message ?: "提交状态待确认"
                )
                throw BackendSubmissionUncertainException(
                    e.message ?: "提交状态待确认",
                    e
                )
            }
            updateRecordingStatus(
                fileId = fileId,
                status = "FAILED",
                content = null,
                errorMessage = e.message
            )
            // The original exception is rethrown after the FAILED status and its message are
            // saved.
            throw e
        }
    }

}
