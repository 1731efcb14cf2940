/*
 * Runs one recording's automatic upload to the backend, from the settings and connectivity checks
 * through the upload to recording the result. An optional initial wait comes first, then network
 * polling; the mobile-data preference is honoured before the database row and local file are
 * loaded. The upload hashes the file with SHA-256 and asks the backend to prepare. Bytes go to OSS
 * and completeUpload is called only when the backend says needUpload. The stored status moves to
 * UPLOADING before any request, then to UPLOADED or a failure, with cancellation handled
 * separately. Progress text is emitted on asrProgressFlow paired with fileId.
 */
package com.telvovex.app.data.repository

import android.content.Context
import android.util.Log
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendCompleteUploadRequest
import com.telvovex.app.data.backend.BackendPrepareUploadRequest
import com.telvovex.app.data.backend.Sha256Utils
import com.telvovex.app.data.local.datastore.DevicePreferences
import com.telvovex.app.data.local.db.dao.RecordingFilesDao
import com.telvovex.app.data.utils.NetworkUtils
import com.telvovex.app.domain.model.UploadStatus
import com.telvovex.app.domain.repository.ITranscriptionRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

@Singleton
class TranscriptionRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val recordingFilesDao: RecordingFilesDao,
    private val backendApiClient: BackendApiClient,
    private val devicePreferences: DevicePreferences,
    private val networkUtils: NetworkUtils
) : ITranscriptionRepository {

    // ========== 自动上传 ==========

    // Checks settings and network, then prepares, uploads and confirms one recording.
    private suspend fun doAutoUploadRecording(fileId: Long, initialDelayMs: Long, maxRetries: Int, retryDelayMs: Long, skipInitialDelay: Boolean = false, propagateFailure: Boolean = false): Boolean {
        Log.d("TranscriptionRepo", "检查自动上传: fileId=$fileId, skipInitialDelay=$skipInitialDelay")

        // 立即上传时先清除进程级网络绑定
        if (skipInitialDelay) {
            // Only the immediate path clears the process-wide binding, so the checks and requests
            // below run without whatever binding was set before.
            networkUtils.clearProcessNetworkBinding()
        }

        // 1. 检查自动上传是否启用
        val autoUploadEnabled = devicePreferences.getAutoUploadEnabled().first()
        // An immediate request (skipInitialDelay=true) goes ahead even when the auto-upload
        // preference is off; only the delayed path obeys that setting.
        if (!autoUploadEnabled && !skipInitialDelay) {
            Log.d("TranscriptionRepo", "自动上传未启用，跳过")
            return false
        }

        // 2. 初始等待
        // 对于立即上传（skipInitialDelay=true），跳过初始延迟
        if (!skipInitialDelay) {
            Log.d("TranscriptionRepo", "等待 ${initialDelayMs / 1000} 秒后开始上传...")
            asrProgressFlow.tryEmit(fileId to "等待网络恢复...")
            delay(initialDelayMs)
        } else {
            Log.d("TranscriptionRepo", "跳过初始延迟，立即开始上传")
        }

        // 3. 重试检查网络是否恢复
        var retryCount = 0
        var networkConnected = false

        // Each pass checks once and waits only between checks. With maxRetries=3 there are three
        // checks and two waits of retryDelayMs. With maxRetries of 0 or less the loop never runs
        // and the method returns false.
        for (attempt in 0 until maxRetries) {
            if (networkUtils.isNetworkConnected()) {
                networkConnected = true
                Log.d("TranscriptionRepo", "网络已就绪，第 ${attempt + 1} 次检查")
                break
            }

            if (attempt < maxRetries - 1) {
                retryCount++
                Log.d("TranscriptionRepo", "等待网络恢复... ($retryCount/$maxRetries)")
                asrProgressFlow.tryEmit(fileId to "等待网络恢复... ($retryCount/$maxRetries)")
                delay(retryDelayMs)
            }
        }

        if (!networkConnected) {
            Log.w("TranscriptionRepo", "网络未恢复，放弃上传")
            return false
        }

        // 4. 检查网络类型
        val isWifi = networkUtils.isWifiConnected()
        val allowMobileUpload = devicePreferences.getMobileNetworkUploadEnabled().first()

        // Wi-Fi always passes; any other connected network also needs the mobile-upload
        // preference.
        if (!isWifi && !allowMobileUpload) {
            Log.d("TranscriptionRepo", "当前为移动网络且不允许移动网络上传，跳过")
            return false
        }

        // 5. 获取文件信息
        val entity = recordingFilesDao.getRecordingById(fileId).first()
        if (entity == null) {
            Log.e("TranscriptionRepo", "录音文件不存在: $fileId")
            return false
        }

        val filePath = entity.filePath
        if (filePath == null) {
            Log.e("TranscriptionRepo", "文件路径为空: $fileId")
            return false
        }

        val audioFile = File(filePath)
        if (!audioFile.exists()) {
            Log.e("TranscriptionRepo", "本地文件不存在: $filePath")
            return false
        }

        // 6. 检查是否已上传
        if (entity.uploadStatus == "UPLOADED" && entity.backendFileId != null) {
            Log.d("TranscriptionRepo", "文件已上传，跳过: fileId=$fileId, backendFileId=${entity.backendFileId}")
            clearUploadCheckpoint(fileId, audioFile)
            return true
        }

        // 7. 更新状态为上传中
        updateUploadStatus(fileId, UploadStatus.UPLOADING, null)

        return try {
            // 500 MiB
            if (audioFile.length() > 524_288_000L) {
                throw IllegalArgumentException("录音文件超过 500MiB，暂不支持同步")
            }
            // The same hash is sent to prepare, passed to the byte upload and repeated in
            // completeUpload, so the file must not change between these steps.
            val sha256 = Sha256Utils.fileSha256(audioFile)
            Log.d("TranscriptionRepo", "开始上传准备: fileName=${audioFile.name}, sha256=$sha256")
            val prepareResponse = backendApiClient.prepareUpload(
                BackendPrepareUploadRequest(
                    fileName = audioFile.name,
                    fileSize = audioFile.length(),
                    sha256 = sha256,
                    duration = entity.duration,
                    audioFormat = resolveAudioFormat(entity.audioFormat, audioFile)
                )
            )

            // When needUpload is false, no bytes are sent and completeUpload is skipped, yet the
            // prepared fileId is still stored as the backend id.
            if (prepareResponse.needUpload) {
                val credential = prepareResponse.credential
                    ?: throw IllegalStateException("未返回上传凭证")
                Log.d("TranscriptionRepo", "开始上传到 OSS: ossPath=${prepareResponse.ossPath}")
                uploadFileWithTransientRetry(
                    fileId = fileId,
                    file = audioFile,
                    sha256 = sha256,
                    credential = credential,
                    stage = "正在安全上传",
                    progressReporter = { uploaded: Long, total: Long ->
                        if (total > 0) {
                            // Multiplying before dividing keeps whole-number precision. For
                            // example, 52,428,800 of 104,857,600 bytes gives 5,242,880,000 /
                            // 104,857,600 = 50%. The total>0 guard avoids division by zero.
                            asrProgressFlow.tryEmit(fileId to "正在安全上传 ${uploaded * 100 / total}%")
                        }
                    }
                )
                backendApiClient.completeUpload(
                    BackendCompleteUploadRequest(
                        fileId = prepareResponse.fileId,
                        sha256 = sha256,
                        fileSize = audioFile.length()
                    )
                )
                Log.d("TranscriptionRepo", "上传完成确认成功: fileId=${prepareResponse.fileId}")
            } else {
                Log.d("TranscriptionRepo", "文件已存在于云端，跳过上传: fileId=${prepareResponse.fileId}")
            }

            // 8. 更新上传状态为成功
            updateUploadStatus(
                fileId = fileId,
                uploadStatus = UploadStatus.UPLOADED,
                backendFileId = prepareResponse.fileId,
                backendSha256 = sha256,
                ossFileUrl = prepareResponse.audioUrl
            )

            // 保存云端 URL
            if (!prepareResponse.audioUrl.isNullOrBlank()) {
                saveOssFileUrl(fileId, prepareResponse.audioUrl)
            }

            // 清除本地上传检查点
            clearUploadCheckpoint(fileId, audioFile)

            Log.d("TranscriptionRepo", "自动上传成功: fileId=$fileId, backendFileId=${prepareResponse.fileId}")
            true

        } catch (e: CancellationException) {
            Log.w("TranscriptionRepo", "自动上传已中断: fileId=$fileId")
            withContext(NonCancellable) { cancelAutoUpload(fileId) }
            throw e
        } catch (e: Exception) {
            Log.e("TranscriptionRepo", "自动上传失败: ${e.message}", e)
            // A null message falls back to a generic retry prompt. With propagateFailure the
            // exception is rethrown after being recorded; otherwise the caller just gets false.
            updateUploadFailure(fileId, e.message ?: "上传失败，请重试")
            if (propagateFailure) throw e
            false
        }
    }

}
