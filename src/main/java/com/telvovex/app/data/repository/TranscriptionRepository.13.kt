/*
 * Keeps each recording's transcription state in the local database through RecordingFilesDao.
 * Every writer follows the same path: it reads the current row once from the DAO flow with
 * first(), returns silently if no row exists, copies the row with changed fields and a fresh
 * lastModified, and writes it back. Status strings are stored exactly as given, so writers and
 * readers must agree on spelling and case. The pending writer also pushes a progress pair to
 * asrProgressFlow, and two helpers classify backend errors and task responses.
 */
package com.telvovex.app.data.repository

import android.content.Context
import android.util.Log
import com.telvovex.app.R
import com.telvovex.app.data.backend.BackendApiException
import com.telvovex.app.data.backend.BackendTaskResponse
import com.telvovex.app.data.local.db.dao.RecordingFilesDao
import com.telvovex.app.data.local.db.entity.RecordingFileEntity
import com.telvovex.app.domain.model.TranscriptionStatus
import com.telvovex.app.domain.repository.ITranscriptionRepository
import java.io.IOException
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
open class TranscriptionRepository(
    private val recordingFilesDao: RecordingFilesDao
) : ITranscriptionRepository {

    /**
     * Sets status "completed" and stores the new content. A duration of 0 or below keeps the
     * stored value, so passing 0 when 120 is stored leaves 120.
     */
    final override suspend fun markAsTranscribed(fileId: Long, transcriptionContent: String, duration: Int) {
        val entity = recordingFilesDao.getRecordingById(fileId).first() ?: return
        val updated = entity.copy(
            transcriptionStatus = "completed",
            transcriptionContent = transcriptionContent,
            // 仅当传入有效值时才更新 duration（>0），否则保留原值
            duration = if (duration > 0) duration else entity.duration,
            lastModified = System.currentTimeMillis()
        )
        recordingFilesDao.updateRecording(updated)
    }

    override suspend fun updateTranscriptionStatus(fileId: Long, status: TranscriptionStatus) {
        // Stores the enum constant's name as the status and sets content to null. The error is
        // cleared as well, because no message is passed here.
        updateRecordingStatus(fileId, status.name, null)
    }

    private suspend fun updateRecordingStatus(
        fileId: Long,
        status: String,
        content: String?,
        errorMessage: String? = null
    ) {
        val entity = recordingFilesDao.getRecordingById(fileId).first() ?: return
        val updated = entity.copy(
            transcriptionStatus = status,
            transcriptionContent = content,
            transcriptionError = if (status.equals("failed", ignoreCase = true)) errorMessage else null,
            lastModified = System.currentTimeMillis()
        )
        recordingFilesDao.updateRecording(updated)
    }

    /**
     * 将状态置为"进行中"，记录原因，并广播进度。
     */
    private suspend fun updateSubmissionPending(fileId: Long, message: String?) {
        val entity = recordingFilesDao.getRecordingById(fileId).first() ?: return
        val updated = entity.copy(
            transcriptionStatus = "processing",
            transcriptionError = message,
            lastModified = System.currentTimeMillis()
        )
        recordingFilesDao.updateRecording(updated)
        // tryEmit does not suspend. The database write above runs first, so collectors see a row
        // that is already updated.
        asrProgressFlow.tryEmit(fileId to message)
    }

    /**
     * 判断异常是否意味着服务端状态不确定。
     *
     * HTTP 5xx、业务码 >= 50000 或 IOException 归为"不确定"，其余视为确定性失败。
     */
    private fun isBackendStateUncertain(error: Throwable): Boolean {
        // For example, a BackendApiException with httpCode 404 and a null apiCode returns false,
        // and any exception that is neither an API nor an IO error also returns false.
        return when (error) {
            is BackendApiException -> {
                val httpCode = error.httpCode
                val apiCode = error.apiCode
                val is5xx = httpCode != null && httpCode >= 500
                val isServerBiz = apiCode != null && apiCode >= 50000
                is5xx || isServerBiz
            }
            is IOException -> true
            else -> false
        }
    }

    private suspend fun saveOssFileUrl(fileId: Long, url: String) {
        // Only ossFileUrl and lastModified change; status, content and error stay as stored.
        val entity = recordingFilesDao.getRecordingById(fileId).first() ?: return
        recordingFilesDao.updateRecording(
            entity.copy(ossFileUrl = url, lastModified = System.currentTimeMillis())
        )
    }

    private suspend fun updateRecordingStatusWithTaskId(
        fileId: Long,
        status: String,
        content: String?,
        taskId: Long?
    ) {
        val entity = recordingFilesDao.getRecordingById(fileId).first() ?: return
        val updated = entity.copy(
            transcriptionStatus = status,
            transcriptionContent = content,
            taskId = taskId,
            transcriptionError = if (status.equals("failed", ignoreCase = true)) {
                entity.transcriptionError
            } else {
                null
            },
            lastModified = System.currentTimeMillis()
        )
        recordingFilesDao.updateRecording(updated)
    }

    /**
     * 从 raw 资源读取总结模板文件
     * @param context Android Context
     * @param templateName 模板名称（interview/discussion/meeting/comprehensive_meeting）
     * @return 模板内容的字符串
     * @throws IllegalStateException 如果模板文件读取失败
     */
    private fun readTemplateFromRaw(context: Context, templateName: String): String {
        try {
            // Any name outside the four known ones falls back to R.raw.meeting, so the catch is
            // reached only when opening or reading the resource fails.
            val resourceId = when (templateName) {
                "interview" -> R.raw.interview
                "discussion" -> R.raw.discussion
                "meeting" -> R.raw.meeting
                "comprehensive_meeting" -> R.raw.comprehensive_meeting
                else -> R.raw.meeting  // 默认使用 meeting
            }

            // use closes the reader even if readText throws.
            return context.resources.openRawResource(resourceId).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Log.e("TranscriptionRepo", "读取模板失败: $templateName, ${e.message}")
            // Only the message of the original exception is logged; it is not chained as the cause
            // of the new one.
            throw IllegalStateException("未找到总结模板: $templateName，请先在设置中选择模板")
        }
    }

    private fun BackendTaskResponse.hasFinalTranscription(): Boolean {
        // Returns true only when transcribeStatus is 2, status is null or 2, and polishStatus is
        // null or one of 0, 2 or 3. For example, transcribeStatus 2, status 2 and polishStatus 1
        // returns false.
        return transcribeStatus == 2 &&
            (status == null || status == 2) &&
            (polishStatus == null || polishStatus in listOf(0, 2, 3))
    }
}
