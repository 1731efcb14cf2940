/*
 * Emits one full-width RecordingFileCard per recording into a lazy list, with the same wiring as
 * the grid version. A click forwards the recording id to onRecordingClick. A long press on the
 * title fills the caller-owned titleEditingFile with the recording and editingTitle with its
 * displayTitle, which seeds the edit text.
 */
package com.telvovex.app.presentation.screens.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.presentation.components.RecordingFileCard

// List of recording cards; tapping a card's title opens it for title editing.
private class RecordingsListContent(
    private val uiState: State<HomeUiState>,
    private val onRecordingClick: (Long) -> Unit,
    private val titleEditingFile: MutableState<RecordingFile?>,
    private val editingTitle: MutableState<String>
) : (LazyListScope) -> Unit {
    /**
     * Uses the current uiState.value.recordingFiles, so an empty list adds no rows.
     */
    override fun invoke(scope: LazyListScope) {
        // Ids act as stable item keys, so rows keep their state across reordering; a repeated id
        // makes the lazy list throw.
        scope.items(
            items = uiState.value.recordingFiles,
            key = { it.id }
        ) { recordingFile ->
            RecordingFileCard(
                recordingFile = recordingFile,
                onClick = { onRecordingClick(recordingFile.id) },
                onTitleLongClick = {
                    titleEditingFile.value = recordingFile
                    editingTitle.value = recordingFile.displayTitle
                },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
