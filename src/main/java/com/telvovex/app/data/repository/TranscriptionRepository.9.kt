/*
 * Takes one recording from its local file through backend upload to creating a transcription task,
 * and writes its status to the recordings DAO at each step. transcribeImpl loads the row and
 * resumes an in-flight task if one exists. Otherwise it hashes the file, asks the backend whether
 * an upload is needed, uploads if so, marks the row uploaded, then claims a request id and submits
 * the task. The flags uploadCompleted and submissionStarted decide how an error is recorded:
 * upload failure, failed transcription, or pending submission. Cancellation is held until rollback
 * writes finish, then rethrown.
 */
package com.telvovex.app.data.repository

import android.content.Context
import android.util.Log
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendCompleteUploadRequest
import com.telvovex.app.data.backend.BackendPrepareUploadRequest
import com.telvovex.app.data.backend.Sha256Utils
import com.telvovex.app.data.local.db.dao.RecordingFilesDao
import com.telvovex.app.domain.model.UploadStatus
import com.telvovex.app.domain.repository.ITranscriptionRepository
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

@Singleton
open class TranscriptionRepository @Inject constructor(
    private val context: Context,
    private val recordingFilesDao: RecordingFilesDao,
    private val backendApiClient: BackendApiClient
) : ITranscriptionRepository {

    /**
     * 执行语音识别转写
     */
    suspend fun transcribeImpl(fileId: Long, recordingContext: String?, userHotwordTableId: Long?) {
        Log.d(TAG, "开始转写录音: $fileId")

        // Runs before the recording lookup, so it happens even when the lookup below throws.
        val submissionModelCode = freezeTranscriptionModel(fileId)

        // 1. 获取录音记录
        val recording = recordingFilesDao.getRecordingById(fileId).first()
            ?: throw IllegalStateException("录音文件不存在: $fileId")

        val localFilePath = recording.filePath
            ?: throw IllegalStateException("文件路径为空: $fileId")

        val localFile = File(localFilePath)
        if (!localFile.exists()) {
            throw IllegalStateException("本地文件不存在: $localFilePath")
        }

        val resumableTaskId = recording.transcribeTaskId

        var uploadCompleted = false
        var submissionStarted = false
        var cancellation: CancellationException? = null
        try {
            // A stored task id with status "processing" in any letter case means a task was
            // already submitted, so it is synced and the upload and a second submission are
            // skipped.
            if (resumableTaskId != null && recording.transcriptionStatus.equals("processing", ignoreCase = true)) {
                syncBackendTranscribeTask(resumableTaskId)
                return
            }

            updateUploadStatus(fileId, UploadStatus.UPLOADING, null)

            // MAX_SYNC_BYTES is 500 × 1024 × 1024 = 524,288,000 bytes. A file of exactly that size
            // passes and one byte more throws. Because the status is already UPLOADING, the catch
            // records an upload failure.
            if (localFile.length() > MAX_SYNC_BYTES) {
                throw IllegalArgumentException("录音文件超过 500MiB，暂不支持同步")
            }
            // The hash is computed once and reused for prepare, complete, the status write and the
            // task request.
            val sha256 = Sha256Utils.fileSha256(localFile)
            val prepareResponse = backendApiClient.prepareUpload(
                BackendPrepareUploadRequest(
                    localFile.name,
                    localFile.length(),
                    sha256,
                    recording.duration,
                    resolveAudioFormat(recording.audioFormat, localFile)
                )
            )
            // When needUpload is false the backend already holds the file, so its URL is used and
            // no upload or completion call is made.
            val audioUrl = if (prepareResponse.needUpload) {
                val credential = prepareResponse.credential
                    ?: throw IllegalStateException("未返回上传凭证")
                val confirmedUrl = uploadFileWithTransientRetry(
                    fileId,
                    localFile,
                    sha256,
                    credential,
                    "正在安全上传录音"
                ) { uploaded, total -> Log.d(TAG, "上传进度 $fileId: $uploaded/$total") }
                val completedAudioUrl = backendApiClient.completeUpload(
                    BackendCompleteUploadRequest(prepareResponse.fileId, sha256, localFile.length())
                ).audioUrl
                // The URL from completeUpload wins, and the upload's confirmed URL is used only
                // when it is null.
                completedAudioUrl ?: confirmedUrl
            } else {
                prepareResponse.audioUrl
            }
            updateUploadStatus(fileId, UploadStatus.UPLOADED, prepareResponse.fileId, sha256, audioUrl)
            clearUploadCheckpoint(fileId, localFile)
            uploadCompleted = true

            val trimmedContext = recordingContext?.trim()?.takeIf { it.isNotBlank() }
            // Re-reads the row so the copy below keeps the current state rather than the snapshot
            // from the start. It falls back to that snapshot if the row is gone.
            val claimed = recordingFilesDao.getRecordingById(fileId).first() ?: recording
            // A row already processing with a request id keeps that id, so a retried submission
            // sends the same one. Otherwise a fresh UUID is used.
            val requestId = if (
                claimed.transcriptionStatus.equals("processing", ignoreCase = true) &&
                !claimed.transcriptionRequestId.isNullOrBlank()
            ) {
                claimed.transcriptionRequestId
            } else {
                UUID.randomUUID().toString()
            }
            recordingFilesDao.updateRecording(
                claimed.copy(
                    transcriptionStatus = "processing",
                    updatedAt = System.currentTimeMillis(),
                    errorMessage = null,
                    transcriptionRequestId = requestId,
                    transcriptionSubmissionError = null
                )
            )
            val request = buildCreateTaskRequest(
                requestId,
                prepareResponse.fileId,
                sha256,
                localFile,
                recording.duration,
                recording.audioFormat,
                submissionModelCode,
                trimmedContext,
                userHotwordTableId
            )
            // Set just before the network call. From here an error may mean the backend created
            // the task even though no response arrived.
            submissionStarted = true
            val task = backendApiClient.createTranscribeTask(request)
            updateRecordingStatusWithTaskId(fileId, "processing", null, task.id)
        } catch (ce: CancellationException) {
            cancellation = ce
        } catch (e: Exception) {
            Log.e(TAG, "转写失败: ${e.message}")
            // When the outcome is uncertain, the row is marked pending rather than failed, and the
            // original error is wrapped.
            if (submissionStarted && isBackendStateUncertain(e)) {
                val pendingMessage = e.message ?: "提交状态待确认"
                updateSubmissionPending(fileId, pendingMessage)
                throw BackendSubmissionUncertainException(pendingMessage, e)
            }
            val safeMessage = e.message
            // Errors before the upload completes take the upload-failure path, with a default
            // message if the exception has none. Later errors mark the transcription failed.
            if (!uploadCompleted) {
                updateUploadFailure(fileId, safeMessage ?: "同步失败，请重试")
                throw e
            }
            updateRecordingStatus(fileId, "failed", null, safeMessage)
            throw e
        }
        if (cancellation != null) {
            // 取消时回滚本地状态；任务已提交则直接抛出
            if (!uploadCompleted) {
                // NonCancellable lets these suspend DAO writes finish even though the coroutine is
                // cancelled.
                withContext(NonCancellable) {
                    updateUploadFailure(fileId, "同步已取消")
                }
            } else if (!submissionStarted) {
                withContext(NonCancellable) {
                    updateRecordingStatus(fileId, "failed", null, "转写已取消")
                }
            }
            throw cancellation
        }
    }

    private companion object {
        const val TAG = "TranscriptionRepo"
        const val MAX_SYNC_BYTES = 500L * 1024L * 1024L
    }
}
