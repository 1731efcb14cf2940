/*
 * Forwards a transcription request to the transcription repository and adds no logic of its own.
 */
package com.telvovex.app.domain.usecase

import com.telvovex.app.domain.repository.ITranscriptionRepository

import javax.inject.Inject

class TranscribeRecordingUseCase @Inject constructor(
    private val transcriptionRepository: ITranscriptionRepository
) {
    /**
     * Null context or hotword table id is passed through unchanged.
     */
    suspend operator fun invoke(
        fileId: Long,
        recordingContext: String? = null,
        userHotwordTableId: Long? = null
    ) {
        transcriptionRepository.transcribe(fileId, recordingContext, userHotwordTableId)
    }
}
