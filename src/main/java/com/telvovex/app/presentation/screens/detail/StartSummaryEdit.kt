/*
 * Callback that switches the summary into edit mode and seeds the draft text.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState

internal class StartSummaryEdit(private val summaryContent: String, private val isEditing: MutableState<Boolean>, private val editingContent: MutableState<String>) : () -> Unit {
    override fun invoke() {
        isEditing.value = true
        // Overwrites any earlier draft, so editing always starts from the current summary.
        editingContent.value = summaryContent
    }
}
