/*
 * Asks the view model to request a Wi-Fi transfer and hands it a callback that sets the shared
 * dialog flag to true.
 */
package com.telvovex.app.presentation.screens.home

import androidx.compose.runtime.MutableState

internal class RequestWifiTransferAction(
    private val viewModel: HomeViewModel,
    private val showWifiTransferDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.requestWifiTransfer(
            ShowWifiDialogAction(showWifiTransferDialog)
        )
    }
}
