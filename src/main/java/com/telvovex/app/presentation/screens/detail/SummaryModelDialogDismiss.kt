/*
 * Callable dismiss handler: invoking it sets the shared summary-model dialog visibility flag to
 * false.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState

internal class SummaryModelDialogDismiss(
    private val showSummaryModelDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSummaryModelDialog.value = false
    }
}
