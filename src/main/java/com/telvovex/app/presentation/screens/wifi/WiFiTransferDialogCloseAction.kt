/*
 * Closes the transfer dialog: it runs onComplete for a Completed or Error state, or cancels a
 * pending FTP confirmation, then always notifies the view model and calls onDismiss.
 */
package com.telvovex.app.presentation.screens.wifi

import androidx.compose.runtime.State
import com.telvovex.app.presentation.viewmodel.WiFiTransferState

internal class WiFiTransferDialogCloseAction(
    private val transferStateDelegate: State<WiFiTransferState>,
    private val viewModel: WiFiTransferViewModel,
    private val onComplete: () -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Reading value at invoke time uses the state current when the dialog closes; any other
        // state adds no extra call.
        when (transferStateDelegate.value) {
            is WiFiTransferState.Completed,
            is WiFiTransferState.Error -> onComplete()

            is WiFiTransferState.FTPConfirming -> viewModel.cancel()

            else -> Unit
        }
        // Runs for every state, after the branch, so the view model hears of the dismissal before
        // the caller's onDismiss.
        viewModel.onDialogDismissed()
        onDismiss()
    }
}
