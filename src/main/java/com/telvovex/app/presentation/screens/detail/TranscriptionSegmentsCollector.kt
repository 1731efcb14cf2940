/*
 * Replaces the UI state's segment list with each emitted list as it is, so an empty list clears
 * the shown segments.
 */
package com.telvovex.app.presentation.screens.detail

import com.telvovex.app.domain.model.TranscriptionSegment

import kotlinx.coroutines.flow.FlowCollector

internal class TranscriptionSegmentsCollector(
    private val viewModel: RecordingDetailViewModel
) : FlowCollector<List<TranscriptionSegment>> {
    override suspend fun emit(segments: List<TranscriptionSegment>) {
        viewModel._uiState.value = viewModel._uiState.value.copy(segments = segments)
    }
}
