/*
 * Turns the three password fields held in Compose MutableState into one no-argument confirm action
 * for the change-password dialog.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.MutableState

internal class ChangePasswordDialogConfirm(
    private val onConfirm: (String, String, String) -> Unit,
    private val oldPasswordDelegate: MutableState<String>,
    private val newPasswordDelegate: MutableState<String>,
    private val confirmPasswordDelegate: MutableState<String>
) : () -> Unit {
    /**
     * The values are read when the action runs, so onConfirm gets the latest edits, in the order
     * old, new, confirm.
     */
    override fun invoke() {
        onConfirm(
            oldPasswordDelegate.value,
            newPasswordDelegate.value,
            confirmPasswordDelegate.value
        )
    }
}
