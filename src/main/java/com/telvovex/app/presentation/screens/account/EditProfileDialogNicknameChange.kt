/*
 * String callback that writes each profile nickname edit into a MutableState, replacing the
 * previous value.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.MutableState

internal class EditProfileDialogNicknameChange(
    private val nicknameDelegate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        nicknameDelegate.value = it
    }
}
