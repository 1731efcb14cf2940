/*
 * Closes the menu and opens the title edit dialog with the draft prefilled from the current
 * display title.
 */
package com.telvovex.app.presentation.screens.detail

internal class RenameTitleAction(
    private val showMenu: androidx.compose.runtime.MutableState<Boolean>,
    private val uiState: androidx.compose.runtime.State<DetailUiState>,
    private val editingTitle: androidx.compose.runtime.MutableState<String>,
    private val showTitleEditDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
        val currentRecordingFile = uiState.value.recordingFile
        editingTitle.value = currentRecordingFile?.displayTitle.orEmpty()
        // With no recording loaded, the draft becomes empty and the dialog stays closed.
        showTitleEditDialog.value = currentRecordingFile != null
    }
}
