/*
 * Confirm action for the logout dialog: it passes false for the dialog's visibility flag, then
 * calls viewModel.logout.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.MutableState

private class AccountScreenConfirmLogout(private val viewModel: AccountViewModel, private val showLogoutDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
                    setShowLogoutDialog(showLogoutDialog, false)
                    viewModel.logout()
    }
}
