/*
 * Opens the delete-account dialog by passing true for its visibility flag; the dialog's confirm
 * and dismiss actions pass false again.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.MutableState

private class AccountScreenOpenDeleteDialog(private val showDeleteAccountDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
                setShowDeleteAccountDialog(showDeleteAccountDialog, true)
    }
}
