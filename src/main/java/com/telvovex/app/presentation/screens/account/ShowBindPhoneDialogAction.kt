/*
 * Sets the shared bind-phone flag to true, the same flag that AccountSettingsCardContent's phone
 * row sets.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.MutableState

internal class ShowBindPhoneDialogAction(
    private val showBindPhoneDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBindPhoneDialog.value = true
    }
}
