/*
 * Ends title editing without saving. It clears the file being edited and resets the draft title to
 * an empty string.
 */
package com.telvovex.app.presentation.screens.home

import androidx.compose.runtime.MutableState
import com.telvovex.app.domain.model.RecordingFile

internal class HomeScreenTitleCancelAction(
    private val titleEditingFileState: MutableState<RecordingFile?>,
    private val editingTitleState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        titleEditingFileState.value = null
        editingTitleState.value = ""
    }
}
