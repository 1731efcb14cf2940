/*
 * Adapts viewModel.confirmFtpConnect() into a no-argument callback, usable wherever () -> Unit is
 * expected.
 */
package com.telvovex.app.presentation.screens.wifi

internal class WiFiTransferConfirmFtpAction(
    private val viewModel: WiFiTransferViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmFtpConnect()
    }
}
