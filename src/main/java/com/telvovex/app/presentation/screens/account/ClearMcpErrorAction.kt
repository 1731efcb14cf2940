/*
 * Forwards a click with no arguments to the view model's clearMcpError.
 */
package com.telvovex.app.presentation.screens.account

internal class ClearMcpErrorAction(
    private val viewModel: AccountViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearMcpError()
    }
}
