/*
 * Uploads a recording's audio file to OSS with a backend-issued credential and records the result
 * in the recording's database row. Files over 8 MiB go to a multipart uploader that can ask the
 * backend for a fresh credential; smaller files get one direct upload, retried once on transient
 * network errors. The status helpers read the current row from the DAO flow's first emission and
 * write back a copy, so fields they are not given keep their stored values.
 */
package com.telvovex.app.data.repository

import android.util.Log
import com.telvovex.app.data.backend.BackendAccountContext
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendPrepareUploadRequest
import com.telvovex.app.data.backend.BackendUploadCredential
import com.telvovex.app.data.local.db.dao.RecordingFilesDao
import com.telvovex.app.data.network.OssUploadService
import com.telvovex.app.data.utils.NetworkUtils
import com.telvovex.app.domain.model.UploadStatus
import com.telvovex.app.domain.repository.ITranscriptionRepository
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

@Singleton
class TranscriptionRepository @Inject constructor(private val recordingFilesDao: RecordingFilesDao, private val ossUploadService: OssUploadService, private val backendApiClient: BackendApiClient, private val networkUtils: NetworkUtils) : ITranscriptionRepository {
    private suspend fun updateUploadStatus(
        fileId: Long,
        uploadStatus: UploadStatus,
        backendFileId: Long?,
        backendSha256: String? = null,
        ossFileUrl: String? = null
    ) {
        // A deleted recording makes this a silent no-op, so late status writes for it are dropped.
        val current = recordingFilesDao.getRecordingById(fileId).first() ?: return
        val clearError = uploadStatus == UploadStatus.UPLOADED && current.transcribeTaskId == null
        recordingFilesDao.updateRecording(
            current.copy(
                uploadStatus = uploadStatus.name,
                backendFileId = backendFileId ?: current.backendFileId,
                backendSha256 = backendSha256 ?: current.backendSha256,
                ossFileUrl = ossFileUrl ?: current.ossFileUrl,
                lastUploadTime = System.currentTimeMillis(),
                // 上传成功且尚无转写任务时清除转写错误，否则保留。
                transcriptionError = if (clearError) null else current.transcriptionError
            )
        )
    }

    /**
     * Sets the upload status to FAILED and stores the message as the transcription error. An
     * existing transcribe task keeps its transcription status.
     */
    private suspend fun updateUploadFailure(fileId: Long, errorMessage: String?) {
        val current = recordingFilesDao.getRecordingById(fileId).first() ?: return
        recordingFilesDao.updateRecording(
            current.copy(
                uploadStatus = "FAILED",
                // 转写任务仍存在时不重置转写状态。
                transcriptionStatus = if (current.transcribeTaskId == null) {
                    "NONE"
                } else {
                    current.transcriptionStatus
                },
                transcriptionError = errorMessage,
                lastUploadTime = System.currentTimeMillis()
            )
        )
    }

    private suspend fun uploadFileWithTransientRetry(
        fileId: Long,
        file: File,
        sha256: String,
        credential: BackendUploadCredential,
        progressLabel: String,
        onProgress: (Long, Long) -> Unit
    ): String {
        // 小文件（≤8MB）直接单次上传；大文件走分片上传
        if (file.length() > 8_388_608L) {
            // The threshold is 8,388,608 bytes (8 MiB), so a file of 8,388,609 bytes goes
            // multipart. The user id is read from BackendAccountContext in the coroutine context,
            // so callers must run inside it. A credential refresh rereads the row for duration and
            // format and calls prepareUpload again with the same name, size and hash.
            return getMultipartUploader().upload(
                localUserId = coroutineContext[BackendAccountContext.Key]!!.userId,
                fileId = fileId,
                file = file,
                sha256 = sha256,
                initialCredential = credential,
                refreshCredential = {
                    val current = recordingFilesDao.getRecordingById(fileId).first() ?: error("录音已删除")
                    backendApiClient.prepareUpload(
                        BackendPrepareUploadRequest(
                            fileName = file.name,
                            size = file.length(),
                            sha256 = sha256,
                            durationMs = current.duration,
                            audioFormat = resolveAudioFormat(current.audioFormat, file)
                        )
                    ).credential ?: error("上传凭证无法更新")
                },
                onProgress = onProgress
            )
        }
        // 小文件单次上传，网络中断时自动重试一次
        repeat(2) { attemptIndex ->
            try {
                // The first successful attempt returns the string from uploadFileWithCredential
                // directly.
                return ossUploadService.uploadFileWithCredential(
                    file = file,
                    credential = credential,
                    onProgress = onProgress
                )
            } catch (error: IOException) {
                // A transient failure on attempt 0 is retried. Non-transient errors, and any error
                // on attempt 1, are rethrown, so the upload runs at most twice.
                if (attemptIndex == 1 || !isTransientUploadError(error)) {
                    throw error
                }
                Log.w("TranscriptionRepo", "OSS上传网络中断，自动重试: fileId=$fileId, error=${error.message}")
                asrProgressFlow.tryEmit(fileId to "$progressLabel 网络中断，正在自动重试...")
                // Before the retry, the process network binding is cleared and the code waits one
                // second.
                networkUtils.clearProcessNetworkBinding()
                delay(1_000L)
            }
        }
        // The loop always returns or throws on its second attempt, so this line is reached only if
        // that stops holding.
        error("上传重试状态异常")
    }

    /**
     * A null message counts as empty, and matching ignores case. The upload-failure prefix counts
     * as transient only with a 5xx code: "上传失败: 503" matches, while "上传失败: 403" does not.
     */
    private fun isTransientUploadError(error: IOException): Boolean {
        val message = error.message.orEmpty().lowercase()
        return message.contains("connection") ||
            message.contains("timeout") ||
            message.contains("timed out") ||
            message.contains("reset") ||
            message.contains("broken pipe") ||
            message.contains("unexpected end") ||
            Regex(".*上传失败:\\s*5\\d\\d.*").matches(message)
    }

}
