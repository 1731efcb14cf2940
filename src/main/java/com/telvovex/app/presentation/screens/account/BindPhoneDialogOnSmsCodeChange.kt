/*
 * Wraps a BindPhoneViewModel as a string callback that passes each SMS code edit to
 * onSmsCodeChange unchanged.
 */
package com.telvovex.app.presentation.screens.account

import com.telvovex.app.presentation.screens.bindphone.BindPhoneViewModel

internal class BindPhoneDialogOnSmsCodeChange(
    private val viewModel: BindPhoneViewModel
) : (String) -> Unit {
    override fun invoke(code: String) {
        viewModel.onSmsCodeChange(code)
    }
}
