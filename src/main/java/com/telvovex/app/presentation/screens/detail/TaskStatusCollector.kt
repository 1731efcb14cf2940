/*
 * Copies status strings into the UI state only for pairs whose recording id matches the view
 * model's current file; all other pairs are dropped.
 */
package com.telvovex.app.presentation.screens.detail

import kotlinx.coroutines.flow.FlowCollector

internal class TaskStatusCollector(
    private val viewModel: RecordingDetailViewModel
) : FlowCollector<Pair<Long, String>> {
    override suspend fun emit(statusPair: Pair<Long, String>) {
        val (recordingId, status) = statusPair
        if (recordingId == viewModel.currentFileId) {
            viewModel._uiState.value = viewModel._uiState.value.copy(transcriptionStatus = status)
        }
    }
}
