package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState
import com.telvovex.app.data.repository.ModelOption

/**
 * Behaves like SummaryModelOptionClick: reports option.code, then hides the shared dialog state.
 */
internal class SummaryModelOptionRadioClick(private val onSummaryModelChange: (String) -> Unit, private val option: ModelOption, private val showSummaryModelDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        onSummaryModelChange(option.code)
        showSummaryModelDialog.value = false
    }
}
