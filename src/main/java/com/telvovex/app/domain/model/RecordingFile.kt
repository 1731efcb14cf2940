/*
 * Holds one recording's file, upload, transcription and summary state as an immutable value, with
 * derived display properties. The title falls back to the file name, expiry is checked against the
 * current clock, and one sync label is chosen by nesting upload, then transcription, then summary
 * status.
 */
package com.telvovex.app.domain.model

data class RecordingFile(
    val id: Long = 0,
    val fileName: String,
    val title: String? = null,
    val audioFormat: String? = null,
    val filePath: String?,
    val fileSize: Long,
    val duration: Int,
    val downloadedAt: Long,
    val newExpiresAt: Long,
    val transcriptionStatus: TranscriptionStatus,
    val transcriptionContent: String?,
    val ossFileUrl: String?,
    val summaryStatus: SummaryStatus,
    val summaryContent: String?,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val isNew: Boolean = false,
    val backendFileId: Long? = null,
    val backendSha256: String? = null,
    val uploadStatus: UploadStatus = UploadStatus.LOCAL,
    val transcribeTaskId: Long? = null,
    val transcriptionError: String? = null,
    val transcriptionRequestId: String? = null,
    val ownerUserId: Long? = null,
    val summaryEditedLocally: Boolean = false
) {
    /**
     * A null or whitespace-only title gives fileName; otherwise the title is trimmed, e.g. "  Call
     * " shows as "Call".
     */
    val displayTitle: String
        get() = title?.trim()?.takeIf { it.isNotBlank() } ?: fileName

    /**
     * Re-read on each access, so the same instance can flip to expired; a time equal to
     * newExpiresAt counts as expired.
     */
    val isNotExpired: Boolean
        get() = System.currentTimeMillis() < newExpiresAt

    val cloudSyncStatusText: String
        get() = when (uploadStatus) {
            UploadStatus.LOCAL -> "已下载"
            UploadStatus.UPLOADING -> "同步中"
            UploadStatus.UPLOADED -> when (transcriptionStatus) {
                TranscriptionStatus.NONE -> "已同步 / 未转写"
                TranscriptionStatus.PROCESSING -> "转写中"
                TranscriptionStatus.FAILED -> "转写失败"
                // Once transcribed, only a completed summary gets its own label; pending or failed
                // summaries still show the transcribed label.
                TranscriptionStatus.COMPLETED -> when (summaryStatus) {
                    SummaryStatus.NONE, SummaryStatus.PROCESSING, SummaryStatus.FAILED -> "已转写"
                    SummaryStatus.COMPLETED -> "已总结"
                }
            }
            UploadStatus.FAILED -> "上传失败"
        }
}
