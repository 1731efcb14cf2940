package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState
import com.telvovex.app.data.repository.ModelOption

/**
 * Selects this template option and closes the choice dialog.
 *
 * Invokes the threaded template-change callback with the option's `code` and `name`, then
 * hides the dialog by flipping the backing mutable-state handle to `false`.
 */
internal class TemplateOptionClick(
    private val onTemplateChange: (String, String) -> Unit,
    private val option: ModelOption,
    private val showTemplateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The callback fires before the dialog hides; both run on every tap, even when this option
        // is already current.
        onTemplateChange(option.code, option.name)
        showTemplateDialog.value = false
    }
}
