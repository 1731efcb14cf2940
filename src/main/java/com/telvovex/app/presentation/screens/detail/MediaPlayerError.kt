/*
 * Marks playback stopped and halts position updates, keeping the position.
 */
package com.telvovex.app.presentation.screens.detail

fun mediaPlayerError(viewModel: RecordingDetailViewModel) {
    viewModel._uiState.value = viewModel._uiState.value.copy(isPlaying = false)
    viewModel.stopPositionUpdates()
}
