/*
 * Checks whether a recording may be uploaded, transcribed or summarized, then runs that work
 * inside withRecordingAccount. The auto-upload entry points need a signed-in session, an existing
 * row and an owner the current user can access. When a check fails they return false instead of
 * throwing. autoUploadRecording also holds a per-file Mutex and marks the id in a set while it
 * works, so only one caller uploads a given file at a time. uploadRecordingForOwner instead throws
 * when the session user is not the expected owner.
 */
package com.telvovex.app.data.repository

import android.util.Log
import com.telvovex.app.data.backend.BackendAccountChangedException
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.local.datastore.DevicePreferences
import com.telvovex.app.data.local.db.dao.RecordingFilesDao
import com.telvovex.app.domain.repository.ITranscriptionRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Defaults for autoUploadRecording, passed unchanged down to doAutoUploadRecording: a 30 s first
 * wait, up to 10 retries and 3 s between retries.
 */
const val DEFAULT_INITIAL_DELAY_MS = 30_000L

const val DEFAULT_MAX_RETRIES = 10

const val DEFAULT_RETRY_DELAY_MS = 3_000L

@Singleton
open class TranscriptionRepository @Inject constructor(
    private val recordingFilesDao: RecordingFilesDao,
    private val backendApiClient: BackendApiClient,
    private val devicePreferences: DevicePreferences
) : ITranscriptionRepository {

    // One lock per recording so that uploads of the same file never run concurrently
    private val uploadLocks = ConcurrentHashMap<Long, Mutex>()

    /**
     * Holds the ids whose upload is running now; when add returns false, the request is a
     * duplicate.
     */
    private val uploadingFileIds: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()

    suspend fun enqueueAutoUpload(fileId: Long, delayMs: Long): Boolean {
        // The auto-upload setting is read once per call, and when it is off nothing is queued.
        if (!devicePreferences.autoUploadEnabled.first()) return false
        // A missing session or user id ends the call with false, not with an exception.
        val currentUserId = backendApiClient.currentSession()?.userId ?: return false
        // 彩蛋演示数据跳过 backend 自动上传
        val entity = recordingFilesDao.getRecordingById(fileId).first()
        // Skips a missing row, the bundled demo file and rows owned by an account the current user
        // cannot access. A null owner passes this check.
        if (entity == null || entity.fileName == "demo_recording.wav" ||
            entity.ownerUserId.let { it != null && !RecordingOwnership.canAccess(it, currentUserId) }
        ) return false
        return try {
            withRecordingAccount(fileId, claimLocal = true) {
                executeEnqueueAutoUpload(currentUserId, fileId, delayMs)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("TranscriptionRepo", "上传任务暂未加入后台队列，下次进入时重试: fileId=$fileId")
            false
        }
    }

    suspend fun uploadRecordingForOwner(fileId: Long, owner: Long): Boolean {
        val currentUserId = backendApiClient.currentSession()?.userId
        // A null session also throws here, because null never equals owner.
        if (currentUserId != owner) throw BackendAccountChangedException()
        return withRecordingAccount(fileId, claimLocal = false) { uploadRecording(fileId) }
    }

    override suspend fun startManualTranscribe(
        fileId: Long,
        retentionTag: String,
        originVoiceNoteId: Long?,
        exportProfileSnapshot: String
    ): Long = withRecordingAccount(fileId, claimLocal = true, recoverLegacy = true) {
        executeStartManualTranscribe(fileId, exportProfileSnapshot, retentionTag, originVoiceNoteId)
    }

    suspend fun autoUploadRecording(
        fileId: Long,
        initialDelayMs: Long = DEFAULT_INITIAL_DELAY_MS,
        maxRetries: Int = DEFAULT_MAX_RETRIES,
        retryDelayMs: Long = DEFAULT_RETRY_DELAY_MS,
        skipInitialDelay: Boolean = false
    ): Boolean {
        val currentUserId = backendApiClient.currentSession()?.userId ?: return false
        val entity = recordingFilesDao.getRecordingById(fileId).first() ?: return false
        // The demo file is skipped only when the first delay applies; with skipInitialDelay true
        // it is uploaded like any other file.
        if (!skipInitialDelay && entity.fileName == "demo_recording.wav") return false
        if (entity.ownerUserId != null && !RecordingOwnership.canAccess(entity.ownerUserId, currentUserId)) return false
        return withRecordingAccount(fileId, claimLocal = true) {
            autoUploadRecordingImpl(fileId, initialDelayMs, maxRetries, retryDelayMs, skipInitialDelay)
        }
    }

    @Suppress("CyclomaticComplexMethod", "NestedBlockDepth")
    private suspend fun autoUploadRecordingImpl(
        fileId: Long,
        initialDelayMs: Long = DEFAULT_INITIAL_DELAY_MS,
        maxRetries: Int = DEFAULT_MAX_RETRIES,
        retryDelayMs: Long = DEFAULT_RETRY_DELAY_MS,
        skipInitialDelay: Boolean = false
    ): Boolean {
        // getOrPut on a ConcurrentHashMap inserts atomically, so concurrent callers for the same
        // id share one Mutex.
        val mutex = uploadLocks.getOrPut(fileId) { Mutex() }

        return mutex.withLock {
            // Inside the lock, add fails only if the id is still marked as in flight. The call
            // then returns false instead of uploading twice.
            if (!uploadingFileIds.add(fileId)) {
                Log.d("TranscriptionRepo", "该文件正在上传中，跳过重复上传: fileId=$fileId")
                // This non-local return leaves the inline withLock, which still releases the
                // mutex.
                return false
            }

            try {
                doAutoUploadRecording(fileId, initialDelayMs, maxRetries, retryDelayMs, skipInitialDelay)
            } finally {
                // The mark is cleared in finally, so a failed or cancelled upload does not block
                // the next attempt.
                uploadingFileIds.remove(fileId)
            }
        }
    }

    override suspend fun transcribe(
        fileId: Long,
        retentionTag: String,
        originVoiceNoteId: Long?
    ) {
        withRecordingAccount(fileId, claimLocal = true) { executeTranscribe(fileId, retentionTag, originVoiceNoteId) }
    }

    override suspend fun summarize(fileId: Long) {
        withRecordingAccount(fileId, claimLocal = false, recoverLegacy = true) {
            executeSummarize(fileId)
        }
    }
}
