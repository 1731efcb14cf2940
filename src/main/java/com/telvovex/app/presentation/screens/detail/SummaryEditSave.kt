/*
 * Callback that hands the draft summary to onSave, then leaves edit mode.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState

internal class SummaryEditSave(private val onSave: (String) -> Unit, private val editingContent: MutableState<String>, private val isEditing: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        onSave(editingContent.value)
        // If onSave throws, editing stays active.
        isEditing.value = false
    }
}
