/*
 * Forwards a click with no arguments to the view model's startWechatLogin.
 */
package com.telvovex.app.presentation.screens.account

internal class StartWechatLoginAction(
    private val viewModel: AccountViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.startWechatLogin()
    }
}
