/*
 * Resets playback to stopped at position zero and halts position updates.
 */
package com.telvovex.app.presentation.screens.detail

fun mediaPlayerCompletion(viewModel: RecordingDetailViewModel) {
    viewModel._uiState.value = viewModel._uiState.value.copy(
        isPlaying = false,
        currentPosition = 0
    )
    viewModel.stopPositionUpdates()
}
