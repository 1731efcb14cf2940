/*
 * Feeds each emitted recording file into the UI state, then passes that same file to the
 * transcribe-enable check and three sync checks, in that order.
 */
package com.telvovex.app.presentation.screens.detail

import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.model.TranscriptionStatus

import kotlinx.coroutines.flow.FlowCollector

internal class RecordingFileCollector(
    private val viewModel: RecordingDetailViewModel
) : FlowCollector<RecordingFile?> {
    override suspend fun emit(file: RecordingFile?) {
        // Read before the state is overwritten, so a task id that newly appeared can be detected.
        val previousTaskId = viewModel._uiState.value.recordingFile?.transcribeTaskId
        // Duration prefers the loaded player's value converted to seconds, then the file's own
        // duration, then 0 when the file is null.
        viewModel._uiState.value = viewModel._uiState.value.copy(
            recordingFile = file,
            duration = viewModel.mediaPlayer?.duration?.let { viewModel.durationToSeconds(it) }
                ?: file?.duration
                ?: 0
        )

        // A task id appeared for a file that is processing: clear the stale status text
        if (file?.transcriptionStatus == TranscriptionStatus.PROCESSING
            && previousTaskId == null
            && file.transcribeTaskId != null
        ) {
            viewModel._uiState.value = viewModel._uiState.value.copy(transcriptionStatus = null)
        }
        viewModel.updateCanStartTranscribeState(file)
        viewModel.syncAutoSummaryIfNeeded(file)
        viewModel.syncFailedTaskIfNeeded(file)
        viewModel.syncMissingSummaryIfNeeded(file)
    }
}
