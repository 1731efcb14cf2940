/*
 * Adapts viewModel.cancel() into a no-argument callback for dismiss handling, typed as () -> Unit.
 */
package com.telvovex.app.presentation.screens.wifi

internal class WiFiTransferCancelOnDismissAction(
    private val viewModel: WiFiTransferViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.cancel()
    }
}
