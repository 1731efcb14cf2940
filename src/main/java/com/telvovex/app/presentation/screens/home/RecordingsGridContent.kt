/*
 * Supplies the item content for a lazy grid of recordings as a function object that emits one
 * full-width RecordingFileCard per recording. A click passes the recording id to onRecordingClick.
 * A long press on the title stores the recording in titleEditingFile and its displayTitle in
 * editingTitle, which is state the caller owns and reads to show an editor.
 */
package com.telvovex.app.presentation.screens.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.presentation.components.RecordingFileCard

// Grid of recording cards; tapping a card's title opens it for title editing.
private class RecordingsGridContent(
    private val uiState: State<HomeUiState>,
    private val onRecordingClick: (Long) -> Unit,
    private val titleEditingFile: MutableState<RecordingFile?>,
    private val editingTitle: MutableState<String>
) : (LazyGridScope) -> Unit {
    /**
     * Builds the cells from uiState.value.recordingFiles, so an empty list yields an empty grid.
     */
    override fun invoke(scope: LazyGridScope) {
        // Keying by id keeps each card tied to its recording when the list changes order; ids must
        // be unique, because duplicate keys make the lazy layout throw.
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
