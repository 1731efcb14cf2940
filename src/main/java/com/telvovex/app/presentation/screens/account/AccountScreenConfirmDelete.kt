/*
 * Confirm action for the delete-account dialog: it passes false for the dialog's visibility flag,
 * then asks the view model to delete the account.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.MutableState

private class AccountScreenConfirmDelete(private val viewModel: AccountViewModel, private val showDeleteAccountDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
                    setShowDeleteAccountDialog(showDeleteAccountDialog, false)
                    viewModel.deleteAccount()
    }
}
