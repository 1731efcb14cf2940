/*
 * Dismiss action for the logout dialog: it passes false for the dialog's flag and does not log
 * out.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.MutableState

private class AccountScreenDismissLogout(private val showLogoutDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
                    setShowLogoutDialog(showLogoutDialog, false)
    }
}
