/*
 * Where a push tap can lead: one recording's detail, the transcription task list, or an error with
 * a message.
 */
package com.telvovex.app.push

sealed interface PushNavigationTarget {
    data class RecordingDetail(
        val recordingId: Long,
    ) : PushNavigationTarget

    data object TranscribeTaskList : PushNavigationTarget

    data class Error(
        val message: String,
    ) : PushNavigationTarget
}
