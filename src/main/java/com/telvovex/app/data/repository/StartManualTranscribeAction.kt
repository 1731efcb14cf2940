package com.telvovex.app.data.repository

// Freezes the selected ASR model for the file, then starts the manual
// transcription and yields its result.
internal fun TranscriptionRepository.startManualTranscribeAction(
    fileId: Long,
    selectedAsrModel: String?,
    recordingContext: String?,
    userHotwordTableId: Long?,
): suspend () -> Long = {
    freezeTranscriptionModel(fileId, selectedAsrModel)
    startManualTranscribeImpl(fileId, recordingContext, userHotwordTableId)
}
