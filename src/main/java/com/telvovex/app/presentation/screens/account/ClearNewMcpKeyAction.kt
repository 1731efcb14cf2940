/*
 * Forwards a click with no arguments to the view model's clearNewMcpKey.
 */
package com.telvovex.app.presentation.screens.account

internal class ClearNewMcpKeyAction(
    private val viewModel: AccountViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearNewMcpKey()
    }
}
