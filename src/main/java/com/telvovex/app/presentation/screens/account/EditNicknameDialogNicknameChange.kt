/*
 * String callback that stores each nickname edit in a MutableState, replacing the previous value.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.MutableState

internal class EditNicknameDialogNicknameChange(
    private val nicknameDelegate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        nicknameDelegate.value = it
    }
}
