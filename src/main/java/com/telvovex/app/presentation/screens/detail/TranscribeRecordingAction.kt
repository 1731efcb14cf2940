/*
 * Starts transcription by passing the given recording context string straight to the view model.
 */
package com.telvovex.app.presentation.screens.detail

/** 转写动作。 */
internal class TranscribeRecordingAction(
    private val viewModel: RecordingDetailViewModel
) : (String) -> Unit {
    override fun invoke(recordingContext: String) {
        viewModel.transcribe(recordingContext)
    }
}
