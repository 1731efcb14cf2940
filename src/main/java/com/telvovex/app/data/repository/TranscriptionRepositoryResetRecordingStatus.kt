/*
 * Resets a recording's status to "NONE", passing null as the second value.
 */
package com.telvovex.app.data.repository

internal suspend fun TranscriptionRepository.resetRecordingStatus(fileId: Long) {
    updateRecordingStatus(fileId, "NONE", null)
}
