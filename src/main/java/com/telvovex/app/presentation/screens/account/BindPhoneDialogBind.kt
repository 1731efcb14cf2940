/*
 * Wraps a BindPhoneViewModel as a no-argument function value that starts the bind action when
 * called.
 */
package com.telvovex.app.presentation.screens.account

import com.telvovex.app.presentation.screens.bindphone.BindPhoneViewModel

internal class BindPhoneDialogBind(
    private val viewModel: BindPhoneViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.bind()
    }
}
