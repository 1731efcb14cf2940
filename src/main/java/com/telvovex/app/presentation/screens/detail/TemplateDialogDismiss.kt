/*
 * Callable dismiss handler that hides the template dialog by writing false to its shared flag.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState

internal class TemplateDialogDismiss(
    private val showTemplateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showTemplateDialog.value = false
    }
}
