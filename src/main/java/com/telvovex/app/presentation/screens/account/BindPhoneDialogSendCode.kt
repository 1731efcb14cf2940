/*
 * Wraps a BindPhoneViewModel as a no-argument function value that asks the model to send a code.
 */
package com.telvovex.app.presentation.screens.account

import com.telvovex.app.presentation.screens.bindphone.BindPhoneViewModel

internal class BindPhoneDialogSendCode(
    private val viewModel: BindPhoneViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.sendCode()
    }
}
