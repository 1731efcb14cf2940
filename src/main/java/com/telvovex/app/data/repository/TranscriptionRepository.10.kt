/*
 * Links backend transcription tasks to local recording rows, and re-runs pending transcription
 * syncs and failed uploads for the signed-in account. resolveTaskRecording finds a candidate row
 * and rejects it unless owner, backend file id, hash and request id all agree. It binds an
 * unassigned task to the row and re-reads the row to confirm. The two batch methods first read the
 * session's user id and act only on rows that user may access. Each item's failure is logged so
 * the loop carries on with the next item.
 */
package com.telvovex.app.data.repository

import android.content.Context
import android.util.Log
import com.telvovex.app.data.backend.BackendAccountContext
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendTaskResponse
import com.telvovex.app.data.local.datastore.DevicePreferences
import com.telvovex.app.data.local.db.dao.RecordingFilesDao
import com.telvovex.app.data.local.db.entity.RecordingFileEntity
import com.telvovex.app.domain.repository.ITranscriptionRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.first

@Singleton
open class TranscriptionRepository @Inject constructor(
    private val context: Context,
    private val recordingFilesDao: RecordingFilesDao,
    private val backendApiClient: BackendApiClient,
    private val devicePreferences: DevicePreferences
) : ITranscriptionRepository {

    override suspend fun syncBackendSummaryTask(taskId: Long): Long? {
        return withCurrentAccount { syncBackendSummaryTaskBlock(taskId) }
    }

    /**
     * Returns the local recording for a backend task, or null when no row matches or any identity
     * check disagrees; may write the task id onto an unbound row.
     */
    private suspend fun resolveTaskRecording(task: BackendTaskResponse): RecordingFileEntity? {
        // Lookup by task id wins; the backend file id is only a fallback, and finding neither
        // returns null.
        val pairedRecording = recordingFilesDao.getRecordingByTranscribeTaskId(task.id)
            ?: task.recordingFileId?.let { recordingFilesDao.getRecordingByBackendFileId(it) }
            ?: return null
        // An account carried in the coroutine context takes precedence over the client's current
        // session.
        val activeUserId = coroutineContext[BackendAccountContext.Key]?.userId
            ?: backendApiClient.currentSession()?.userId
        if (!RecordingOwnership.canAccess(pairedRecording.ownerUserId, activeUserId)) {
            return null
        }
        // Needed when the row was found by task id, since its file id was never compared.
        if (task.recordingFileId != null && pairedRecording.backendFileId != task.recordingFileId) {
            return null
        }
        // Hashes are compared only when both sides have one, so a missing hash never rejects a
        // match.
        if (task.sha256 != null &&
            pairedRecording.backendSha256 != null &&
            task.sha256 != pairedRecording.backendSha256
        ) {
            return null
        }
        // An unbound row waiting on a request accepts only the task with that request id, e.g.
        // request "A" against clientRequestId "B" returns null.
        if (pairedRecording.transcribeTaskId == null &&
            pairedRecording.transcriptionRequestId != null &&
            task.clientRequestId != pairedRecording.transcriptionRequestId
        ) {
            return null
        }
        if (pairedRecording.transcribeTaskId == task.id) {
            return pairedRecording
        }
        // Already bound to a different task, so this task must not take it over.
        if (pairedRecording.transcribeTaskId != null) {
            return null
        }
        // The recording has no task yet: bind this task to it, then re-read to confirm the binding.
        val backendFileId = pairedRecording.backendFileId ?: return null
        // requireNotNull throws if no user id was found, instead of attaching the task with no
        // owner.
        recordingFilesDao.attachUnassignedTask(
            localFileId = pairedRecording.id,
            taskId = task.id,
            backendFileId = backendFileId,
            ownerUserId = requireNotNull(activeUserId),
            updatedAt = System.currentTimeMillis()
        )
        // If the re-read row does not carry this task id, the binding did not hold and null is
        // returned.
        return recordingFilesDao.getRecordingById(pairedRecording.id).first()
            ?.takeIf { it.transcribeTaskId == task.id }
    }

    override suspend fun syncPendingTranscriptions() {
        // Without a session nothing is synced.
        val activeUserId = backendApiClient.currentSession()?.userId ?: return
        val localRecordings = recordingFilesDao.getPendingTranscriptions()
            .filter { RecordingOwnership.canAccess(it.ownerUserId, activeUserId) }
        for (localRecording in localRecordings) {
            // Rows without a task id have nothing to sync yet.
            val taskId = localRecording.transcribeTaskId ?: continue
            try {
                syncBackendTranscribeTask(taskId)
            } catch (exception: Throwable) {
                Log.w(
                    "TranscriptionRepo",
                    "同步转写任务失败: taskId=$taskId, error=${exception.message}"
                )
            }
        }
    }

    override suspend fun retryFailedUploads() {
        val autoUploadEnabled = devicePreferences.autoUploadEnabled.first()
        if (!autoUploadEnabled) {
            Log.d("TranscriptionRepo", "自动上传未启用，跳过失败文件重传")
            return
        }

        val activeUserId = backendApiClient.currentSession()?.userId ?: return
        // Retry files the user owns, plus local files never claimed by any account or backend task.
        val failedFiles = recordingFilesDao.getFailedOrInterruptedUploads()
            .filter { file ->
                if (file.fileName == "demo_recording.wav") return@filter false
                RecordingOwnership.canAccess(file.ownerUserId, activeUserId) ||
                    (
                        file.ownerUserId == null &&
                            file.backendFileId == null &&
                            file.transcribeTaskId == null &&
                            file.transcriptionRequestId == null
                        )
            }
        if (failedFiles.isEmpty()) return

        Log.d("TranscriptionRepo", "检测到 ${failedFiles.size} 个上传失败/中断的文件，开始自动重新上传")

        for (file in failedFiles) {
            try {
                enqueueAutoUpload(file.id, 0L)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                Log.e("TranscriptionRepo", "重新上传失败: fileId=${file.id}, ${exception.message}")
            }
        }
    }

    companion object
}
