/*
 * Click handler that opens the language dialog by setting the shared flag to true; repeated clicks
 * leave it true.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.MutableState

internal class OpenLanguageDialogAction(
    private val showLanguageDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLanguageDialog.value = true
    }
}
