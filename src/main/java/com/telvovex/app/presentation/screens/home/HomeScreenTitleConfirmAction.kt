/*
 * Saves the draft title for the captured file through the view model, then clears the editing
 * state as cancel does. The draft is read only when invoked, so the latest text is sent.
 */
package com.telvovex.app.presentation.screens.home

import androidx.compose.runtime.MutableState
import com.telvovex.app.domain.model.RecordingFile

internal class HomeScreenTitleConfirmAction(
    private val viewModel: HomeViewModel,
    private val file: RecordingFile,
    private val editingTitleState: MutableState<String>,
    private val titleEditingFileState: MutableState<RecordingFile?>
) : () -> Unit {
    override fun invoke() {
        viewModel.updateRecordingTitle(file.id, editingTitleState.value)
        titleEditingFileState.value = null
        editingTitleState.value = ""
    }
}
