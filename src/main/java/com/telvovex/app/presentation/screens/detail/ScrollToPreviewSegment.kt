package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ScrollToPreviewSegment(
    private val listState: LazyListState,
    private val currentPreviewPosition: MutableState<Int>,
    private val uiState: State<DetailUiState>
) {

    suspend fun scrollToPreviewSegment() {
        // Negative preview positions never scroll.
        if (currentPreviewPosition.value < 0) {
            return
        }
        val segments = uiState.value.transcriptionSegments
        if (segments.isEmpty()) {
            return
        }
        // Last segment that starts at or before the preview position
        val index = segments.indexOfLast { it.startTime <= currentPreviewPosition.value }
        // Starts 0, 5000 and 9000 with position 6000 give index 1; a position before the first
        // start gives -1, so no scroll.
        if (index >= 0) {
            // The header is item 0, so segment i is item i + 1.
            listState.animateScrollToItem(index + 1)
        }
    }
}
