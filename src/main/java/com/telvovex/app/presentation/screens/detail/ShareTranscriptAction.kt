/*
 * Closes the menu, asks the view model for a transcript file URI and passes it to shareTextFile
 * with the given title. If sharing reports failure, a snackbar shows the supplied message.
 */
package com.telvovex.app.presentation.screens.detail

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShareTranscriptAction(
    private val viewModel: RecordingDetailViewModel,
    private val context: Context,
    private val transcriptShareTitle: String,
    private val coroutineScope: CoroutineScope,
    private val showMenu: androidx.compose.runtime.MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val shareFailureMessage: String
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
        // A null URI ends the action silently, with no snackbar.
        val shareUri = viewModel.shareTranscriptionAsFile()
        if (shareUri != null) {
            val success = shareTextFile(context, shareUri, transcriptShareTitle)
            if (!success) {
                // showSnackbar suspends, so it is launched in the supplied scope instead of being
                // called directly from this non-suspending callback.
                coroutineScope.launch {
                    snackbarHostState.showSnackbar(shareFailureMessage)
                }
            }
        }
    }
}
