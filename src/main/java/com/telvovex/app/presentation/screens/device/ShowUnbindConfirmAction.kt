/*
 * Sets its MutableState flag to true, the opposite of what ConfirmUnbindAction and
 * DismissUnbindConfirmAction do.
 */
package com.telvovex.app.presentation.screens.device

import androidx.compose.runtime.MutableState

// Opens the unbind confirmation dialog.
internal class ShowUnbindConfirmAction(
    private val showUnbindConfirm: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showUnbindConfirm.value = true
    }
}
