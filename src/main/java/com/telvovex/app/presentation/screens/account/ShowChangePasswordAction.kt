/*
 * Forwards a click with no arguments to the view model's showChangePassword.
 */
package com.telvovex.app.presentation.screens.account

internal class ShowChangePasswordAction(
    private val viewModel: AccountViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.showChangePassword()
    }
}
