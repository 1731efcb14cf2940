/*
 * Has the same body as transcribeForOwnerLocked: it holds the recording's uploadLocks mutex,
 * created if absent, for the whole transcribeImpl call, and suspends until that mutex is free.
 */
package com.telvovex.app.data.repository

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Serializes transcription with uploads of the same recording.
internal suspend fun TranscriptionRepository.transcribeLocked(
    fileId: Long,
    recordingContext: String?,
    userHotwordTableId: Long?,
) {
    uploadLocks.getOrPut(fileId) { Mutex() }.withLock {
        transcribeImpl(fileId, recordingContext, userHotwordTableId)
    }
}
