/*
 * Forwards a click with no arguments to the view model's showEditProfile.
 */
package com.telvovex.app.presentation.screens.account

internal class ShowEditProfileAction(
    private val viewModel: AccountViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.showEditProfile()
    }
}
