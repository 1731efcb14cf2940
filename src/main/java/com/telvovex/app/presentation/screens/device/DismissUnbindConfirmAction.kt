/*
 * Callable that closes the unbind dialog by clearing its flag, without unbinding anything.
 */
package com.telvovex.app.presentation.screens.device

import androidx.compose.runtime.MutableState

internal class DismissUnbindConfirmAction(
    private val showUnbindConfirm: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showUnbindConfirm.value = false
    }
}
