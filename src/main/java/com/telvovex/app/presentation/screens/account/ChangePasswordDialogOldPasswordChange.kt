/*
 * String callback that stores each old-password edit in a MutableState, replacing whatever it held
 * before.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.MutableState

internal class ChangePasswordDialogOldPasswordChange(
    private val oldPasswordDelegate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        oldPasswordDelegate.value = it
    }
}
