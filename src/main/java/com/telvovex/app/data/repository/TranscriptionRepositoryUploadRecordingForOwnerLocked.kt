/*
 * Starts one upload of a recording on request: it returns true early when auto-upload is off,
 * otherwise validates the stored file and runs doAutoUploadRecording under the recording's mutex
 * with no initial delay.
 */
package com.telvovex.app.data.repository

import java.io.File

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun TranscriptionRepository.uploadRecordingForOwnerLocked(fileId: Long): Boolean {
    // A disabled preference returns true without reading the recording at all.
    if (!devicePreferences.autoUploadEnabled.first()) {
        return true
    }
    val recording = recordingFilesDao.getRecordingById(fileId).first()
        ?: throw IllegalStateException("录音已删除")
    val filePath = recording.filePath ?: throw IllegalStateException("录音文件不存在")
    val file = File(filePath)
    // Only non-empty files up to 500 MiB are uploaded.
    if (!file.isFile || file.length() !in 1..524_288_000L) {
        throw IllegalArgumentException("录音文件不存在或超过 500MiB")
    }
    // The checks run before locking, so bad input fails without waiting for the lock.
    return uploadLocks.getOrPut(fileId) { Mutex() }.withLock {
        doAutoUploadRecording(
            fileId,
            initialDelayMs = 0L,
            maxRetries = DEFAULT_MAX_RETRIES,
            retryDelayMs = DEFAULT_RETRY_DELAY_MS,
            skipInitialDelay = true,
            propagateFailure = true,
        )
    }
}
