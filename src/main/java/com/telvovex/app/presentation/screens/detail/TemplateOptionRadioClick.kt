package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState
import com.telvovex.app.data.repository.ModelOption

/** Radio-button click: selects this template option and closes the choice dialog. */
internal class TemplateOptionRadioClick(
    private val onTemplateChange: (String, String) -> Unit,
    private val option: ModelOption,
    private val showTemplateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Mirrors the row click exactly; change both together, or row and radio taps will behave
        // differently.
        onTemplateChange(option.code, option.name)
        showTemplateDialog.value = false
    }
}
