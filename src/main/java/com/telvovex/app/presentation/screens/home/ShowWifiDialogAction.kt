/*
 * Sets the shared dialog flag to true. Nothing here ever resets it to false.
 */
package com.telvovex.app.presentation.screens.home

import androidx.compose.runtime.MutableState

internal class ShowWifiDialogAction(
    private val showWifiTransferDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showWifiTransferDialog.value = true
    }
}
