/*
 * Adapts viewModel.confirmWifiConnect() into a no-argument callback, usable wherever () -> Unit is
 * expected.
 */
package com.telvovex.app.presentation.screens.wifi

internal class WiFiTransferConfirmWifiAction(
    private val viewModel: WiFiTransferViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmWifiConnect()
    }
}
