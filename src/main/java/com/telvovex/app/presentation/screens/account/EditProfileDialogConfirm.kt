/*
 * No-argument confirm action for the profile dialog that reads the nickname from MutableState when
 * called and passes it to onConfirm.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.MutableState

internal class EditProfileDialogConfirm(
    private val onConfirm: (String) -> Unit,
    private val nicknameDelegate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onConfirm(nicknameDelegate.value)
    }
}
