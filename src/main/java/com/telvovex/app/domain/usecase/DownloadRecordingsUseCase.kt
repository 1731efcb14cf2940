/*
 * Marks each given recording as downloaded now, with an expiry 604,800,000 ms (seven days) later,
 * and saves it through the repository.
 */
package com.telvovex.app.domain.usecase

import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.repository.IRecordingRepository
import javax.inject.Inject

/**
 * 下载录音用例
 */
class DownloadRecordingsUseCase @Inject constructor(
    private val recordingRepository: IRecordingRepository
) {
    suspend operator fun invoke(recordingFiles: List<RecordingFile>) {
        // Updates run one at a time in list order, and an empty list writes nothing.
        recordingFiles.forEach { file ->
            val updatedFile = file.copy(
                downloadedAt = System.currentTimeMillis(),
                newExpiresAt = System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1000 // 7天后过期
            )
            recordingRepository.updateRecording(updatedFile)
        }
    }
}
