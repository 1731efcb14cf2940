/*
 * Closes the language dialog by clearing its shared visibility flag, leaving the selected language
 * unchanged.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState

internal class LanguageDialogDismissAction(
    private val showLanguageDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showLanguageDialog.value = false
    }
}
