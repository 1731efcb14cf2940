/*
 * Dismisses the transfer dialog, running onComplete first for a Completed or Error state, then
 * always notifying the view model and calling onDismiss.
 */
package com.telvovex.app.presentation.screens.wifi

import androidx.compose.runtime.State
import com.telvovex.app.presentation.viewmodel.WiFiTransferState

internal class WiFiTransferDismissAction(
    private val transferStateDelegate: State<WiFiTransferState>,
    private val viewModel: WiFiTransferViewModel,
    private val onComplete: () -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Unlike the close action, an FTPConfirming state is not cancelled here; it only skips
        // onComplete.
        if (transferStateDelegate.value is WiFiTransferState.Completed ||
            transferStateDelegate.value is WiFiTransferState.Error
        ) {
            onComplete()
        }
        viewModel.onDialogDismissed()
        onDismiss()
    }
}
