/*
 * Text-change callback that replaces the shared summary draft with each new value it receives.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState

internal class SummaryEditingContentChange(private val editingContent: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        editingContent.value = it
    }
}
