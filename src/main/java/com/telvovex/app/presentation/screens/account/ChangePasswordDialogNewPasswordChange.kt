/*
 * String callback that stores each new-password edit in a MutableState, replacing whatever it held
 * before.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.MutableState

internal class ChangePasswordDialogNewPasswordChange(
    private val newPasswordDelegate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        newPasswordDelegate.value = it
    }
}
