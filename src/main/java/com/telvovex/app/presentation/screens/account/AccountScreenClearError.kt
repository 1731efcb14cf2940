/*
 * Wraps viewModel.clearError as a no-argument callback for the account screen.
 */
package com.telvovex.app.presentation.screens.account

private class AccountScreenClearError(private val viewModel: AccountViewModel) : () -> Unit {
    override fun invoke() {
                viewModel.clearError()
    }
}
