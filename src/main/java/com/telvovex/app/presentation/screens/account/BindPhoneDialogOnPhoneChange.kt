/*
 * Wraps a BindPhoneViewModel as a string callback that passes each phone edit to onPhoneChange
 * unchanged.
 */
package com.telvovex.app.presentation.screens.account

import com.telvovex.app.presentation.screens.bindphone.BindPhoneViewModel

internal class BindPhoneDialogOnPhoneChange(
    private val viewModel: BindPhoneViewModel
) : (String) -> Unit {
    override fun invoke(phone: String) {
        viewModel.onPhoneChange(phone)
    }
}
