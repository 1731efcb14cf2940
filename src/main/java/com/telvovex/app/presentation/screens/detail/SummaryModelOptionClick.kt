/*
 * Click callback for one model option: passes its code to onSummaryModelChange and hides the
 * dialog.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState
import com.telvovex.app.data.repository.ModelOption

internal class SummaryModelOptionClick(private val onSummaryModelChange: (String) -> Unit, private val option: ModelOption, private val showSummaryModelDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        onSummaryModelChange(option.code)
        // Not reached if the change callback throws, so the dialog then stays open.
        showSummaryModelDialog.value = false
    }
}
