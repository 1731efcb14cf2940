/*
 * Starts editing one recording's title. It stores that file in the shared editing state and seeds
 * the editable text with its display title, replacing any earlier edit text.
 */
package com.telvovex.app.presentation.screens.home

import androidx.compose.runtime.MutableState

import com.telvovex.app.domain.model.RecordingFile

internal class StartTitleEditAction(
    private val file: RecordingFile,
    private val titleEditingFile: MutableState<RecordingFile?>,
    private val editingTitle: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        titleEditingFile.value = file
        editingTitle.value = file.displayTitle
    }
}
