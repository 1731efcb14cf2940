/*
 * Closes the model dialog by setting the shared showModelDialog state to false, undoing the row
 * click that sets it to true.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.runtime.MutableState

class ModelDialogDismiss(private val showModelDialog: MutableState<Boolean>) : Function0<Unit> {

    override fun invoke() {
        showModelDialog.value = false
    }
}
