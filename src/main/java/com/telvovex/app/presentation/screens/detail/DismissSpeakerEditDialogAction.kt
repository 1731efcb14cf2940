/*
 * Closes the speaker edit dialog without applying a rename or clearing the draft name and sync
 * flag.
 */
package com.telvovex.app.presentation.screens.detail

internal class DismissSpeakerEditDialogAction(
    private val showSpeakerEditDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSpeakerEditDialog.value = false
    }
}
