/*
 * Closes the model dialog by clearing its shared visibility flag, leaving the selected model
 * unchanged.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState

internal class ModelDialogDismissAction(
    private val showModelDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showModelDialog.value = false
    }
}
