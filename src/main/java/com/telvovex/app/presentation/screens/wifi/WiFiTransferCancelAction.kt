/*
 * Adapts viewModel.cancel() into a no-argument callback, usable wherever () -> Unit is expected.
 */
package com.telvovex.app.presentation.screens.wifi

internal class WiFiTransferCancelAction(
    private val viewModel: WiFiTransferViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.cancel()
    }
}
