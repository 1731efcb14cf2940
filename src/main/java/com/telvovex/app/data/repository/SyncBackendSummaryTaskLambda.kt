/*
 * Under the repository's shared backend-task mutex, fetches one transcribe task from the backend
 * and syncs only its summary state into the resolved local recording. Returns that recording's id,
 * or null when the caller may not access it or no recording resolves.
 */
package com.telvovex.app.data.repository

import com.telvovex.app.data.backend.BackendAccountContext
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

internal class SyncBackendSummaryTaskLambda(

    private val repository: TranscriptionRepository,

    private val taskId: Long

) : suspend () -> Long? {

    override suspend fun invoke(): Long? = repository.backendTaskSyncMutex.withLock {

        val recording = repository.recordingFilesDao.getRecordingByTranscribeTaskId(taskId)

        // Captured before the network call and passed as expectedSummaryEpoch; a missing recording
        // or map entry gives 0.
        val summaryEpoch = recording?.let { repository.summaryEpochs[it.id] } ?: 0L

        val userId = coroutineContext[BackendAccountContext.Key]!!.userId

        if (recording != null && !RecordingOwnership.canAccess(recording.ownerUserId, userId)) {
            return@withLock null
        }


        val response = repository.backendApiClient.getTranscribeTask(taskId)

        val resolvedRecording = repository.resolveTaskRecording(response) ?: return@withLock null


        repository.syncSummaryState(resolvedRecording.id, response, false, expectedSummaryEpoch = summaryEpoch)

        resolvedRecording.id

    }

}
