/*
 * No-argument confirm action that reads the nickname from MutableState when called and passes it
 * to onConfirm as it is.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.MutableState

internal class EditNicknameDialogConfirm(
    private val onConfirm: (String) -> Unit,
    private val nicknameDelegate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onConfirm(nicknameDelegate.value)
    }
}
