package com.telvovex.app.data.repository

import com.telvovex.app.data.backend.BackendAccountContext

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import kotlin.coroutines.coroutineContext

/**
 * Returns the caller's userId; throws if the coroutine carries no BackendAccountContext.
 */
internal suspend fun TranscriptionRepository.prepareTranscriptionBlock(fileId: Long, selectedAsrModel: String?): Long {
    // One lock per recording so concurrent preparations of the same file are serialised
    val uploadMutex = uploadLocks.getOrPut(fileId) { Mutex() }
    uploadMutex.withLock {
        freezeTranscriptionModel(fileId, selectedAsrModel)
        val context = checkNotNull(coroutineContext[BackendAccountContext.Key])
        val userId = context.userId
        val entity = recordingFilesDao.getRecordingById(fileId).first()
            ?: error("录音不存在")
        // A failed recording whose backend task is in status 3 is reset onto that task instead of starting over
        if (entity.transcriptionStatus.equals("failed", ignoreCase = true) && entity.transcribeTaskId != null) {
            val snapshot = backendApiClient.getTranscribeTask(entity.transcribeTaskId)
            if (snapshot.transcribeStatus == 3) {
                // The DAO must report exactly one updated row; any other count means the recording
                // changed after it was read.
                check(recordingFilesDao.resetFailedTranscription(fileId, snapshot.id, userId, System.currentTimeMillis()) == 1) {
                    "转写任务已变化，请重试"
                }
                return userId
            }
        }
        // Otherwise a fresh preparation, held to the same one-row rule.
        check(recordingFilesDao.prepareTranscription(fileId, userId, System.currentTimeMillis()) == 1) { "录音已变化" }
        return userId
    }
}
