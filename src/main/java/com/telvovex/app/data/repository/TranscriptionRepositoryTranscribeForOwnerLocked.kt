/*
 * Runs transcribeImpl for one recording inside that recording's mutex in uploadLocks, creating the
 * mutex on first use, so the call waits while anything else holds it.
 */
package com.telvovex.app.data.repository

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Serializes transcription with uploads of the same recording.
internal suspend fun TranscriptionRepository.transcribeForOwnerLocked(
    fileId: Long,
    recordingContext: String?,
    userHotwordTableId: Long?,
) {
    uploadLocks.getOrPut(fileId) { Mutex() }.withLock {
        transcribeImpl(fileId, recordingContext, userHotwordTableId)
    }
}
