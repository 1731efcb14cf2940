/*
 * Applies a speaker rename from the edit dialog, then resets the dialog's shared state. The new
 * name is saved only when it is non-blank and differs from the current speaker. The sync flag
 * chooses between a batch rename keyed on the old speaker name and a rename of only the one
 * segment being edited.
 */
package com.telvovex.app.presentation.screens.detail

import com.telvovex.app.domain.model.TranscriptionSegment

internal class ConfirmSpeakerEditAction(
    private val viewModel: RecordingDetailViewModel,
    private val editingSpeakerNewName: androidx.compose.runtime.MutableState<String>,
    private val editingSpeaker: androidx.compose.runtime.MutableState<String>,
    private val syncSameSpeaker: androidx.compose.runtime.MutableState<Boolean>,
    private val editingSegment: androidx.compose.runtime.MutableState<TranscriptionSegment?>,
    private val showSpeakerEditDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val newName = editingSpeakerNewName.value
        // For example, confirming "  " or the unchanged name skips the view model but still closes
        // and resets the dialog.
        if (newName.isNotBlank() && newName != editingSpeaker.value) {
            if (syncSameSpeaker.value) {
                viewModel.batchUpdateSpeaker(editingSpeaker.value, editingSpeakerNewName.value)
            } else {
                // With no segment held, nothing is renamed.
                editingSegment.value?.let { seg ->
                    viewModel.updateSingleSpeaker(seg, editingSpeakerNewName.value)
                }
            }
        }
        // The reset runs on every path and restores sync to true, so the next edit starts from the
        // same defaults.
        showSpeakerEditDialog.value = false
        editingSpeakerNewName.value = ""
        syncSameSpeaker.value = true
        editingSegment.value = null
    }
}
