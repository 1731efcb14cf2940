package com.telvovex.app.presentation.screens.home

import com.telvovex.app.domain.model.RecordingFile

import kotlinx.coroutines.flow.FlowCollector

internal class RecordingFilesCollector(val viewModel: HomeViewModel) : FlowCollector<List<RecordingFile>> {
    override suspend fun emit(files: List<RecordingFile>) {
        viewModel.latestRecordingFiles = files
        // Filters with the current tab and query, but newRecordingsCount counts every emitted file, not
        // only the filtered ones.
        viewModel._uiState.value = viewModel._uiState.value.copy(
            recordingFiles = filterRecordingFiles(files, viewModel._uiState.value.selectedTab, viewModel._uiState.value.searchQuery),
            newRecordingsCount = files.count { it.isNotExpired }
        )
        // Runs after the UI state update, so the list changes before the pending sync starts.
        viewModel.syncPendingTranscriptionsIfNeeded(files)
    }
}
