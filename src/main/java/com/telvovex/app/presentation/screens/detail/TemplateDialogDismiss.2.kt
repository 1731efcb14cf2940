package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState

/** Dismisses the template-choice dialog via its backing mutable-state handle. */
internal class TemplateDialogDismiss(
    private val showTemplateDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only hides the dialog; no selection callback runs, so the current template stays unchanged.
     */
    override fun invoke() {
        showTemplateDialog.value = false
    }
}
