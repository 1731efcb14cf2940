/*
 * Polls one backend transcribe task under the repository's shared sync mutex and maps its status
 * onto the local recording. Finished tasks are saved or summary-synced, failed ones are marked
 * failed with an error, and others are marked processing. Returns the resolved recording id, or
 * null when the caller may not access the recording or no recording resolves.
 */
package com.telvovex.app.data.repository

import com.telvovex.app.data.backend.BackendAccountContext
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

internal class SyncBackendTranscribeTaskLambda(

    private val repository: TranscriptionRepository,

    private val taskId: Long

) : suspend () -> Long? {

    override suspend fun invoke(): Long? = repository.backendTaskSyncMutex.withLock {

        val recording = repository.recordingFilesDao.getRecordingByTranscribeTaskId(taskId)

        // Read before the fetch and handed to the save or summary sync as the expected epoch; it
        // defaults to 0 when there is no recording or map entry.
        val summaryEpoch = recording?.let { repository.summaryEpochs[it.id] } ?: 0L

        // Throws NullPointerException when this runs outside a coroutine context carrying
        // BackendAccountContext.
        val userId = coroutineContext[BackendAccountContext.Key]!!.userId

        // Ownership is checked only when a local recording is found by task id, so an unknown task
        // is still fetched and resolved.
        if (recording != null && !RecordingOwnership.canAccess(recording.ownerUserId, userId)) {
            return@withLock null
        }


        val response = repository.backendApiClient.getTranscribeTask(taskId)

        val resolvedRecording = repository.resolveTaskRecording(response) ?: return@withLock null

        // Backend transcribe status: 2 = finished, 3 = failed, anything else is still running
        when (response.transcribeStatus) {

            2 -> {

                if (with(repository) { response.hasFinalTranscription() }) {

                    // An already completed recording only has its summary refreshed and is not
                    // passed through saveBackendTaskToLocal again.
                    if (resolvedRecording.transcriptionStatus.equals("completed", ignoreCase = true)) {
                        repository.syncSummaryState(resolvedRecording.id, response, false, expectedSummaryEpoch = summaryEpoch)
                    } else {
                        repository.saveBackendTaskToLocal(resolvedRecording.id, response, resolvedRecording, summaryEpoch = summaryEpoch)
                    }

                } else {

                    // If the task is finished but has no final text, a completed recording is left
                    // as is and any other recording is marked processing.
                    if (!resolvedRecording.transcriptionStatus.equals("completed", ignoreCase = true)) {

                        repository.recordingFilesDao.updateTaskTranscriptionState(

                            resolvedRecording.id,

                            response.id,

                            userId,

                            "processing",

                            null,

                            System.currentTimeMillis()

                        )

                    }

                }

            }

            3 -> {

                // When the backend gives no error text, a fixed fallback message is stored
                // instead.
                repository.recordingFilesDao.updateTaskTranscriptionState(

                    resolvedRecording.id,

                    response.id,

                    userId,

                    "failed",

                    response.transcribeError ?: "转写失败",

                    System.currentTimeMillis()

                )

            }

            else -> {

                repository.recordingFilesDao.updateTaskTranscriptionState(

                    resolvedRecording.id,

                    response.id,

                    userId,

                    "processing",

                    null,

                    System.currentTimeMillis()

                )

            }

        }

        resolvedRecording.id

    }

}
