/*
 * Records a fixed interrupted-and-retry message as the recording's upload failure.
 */
package com.telvovex.app.data.repository

internal suspend fun TranscriptionRepository.interruptUploadFailure(fileId: Long) {
    updateUploadFailure(fileId, "上传已中断，请重试")
}
