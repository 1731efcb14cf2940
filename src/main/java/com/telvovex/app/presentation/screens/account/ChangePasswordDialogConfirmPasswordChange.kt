/*
 * String callback that writes each confirm-password edit into a MutableState, replacing the old
 * value so Compose readers recompose.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.MutableState

internal class ChangePasswordDialogConfirmPasswordChange(
    private val confirmPasswordDelegate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        confirmPasswordDelegate.value = it
    }
}
