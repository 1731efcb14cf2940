/*
 * Confirms a title edit: sends the current editingTitle draft to the view model, then hides the
 * dialog.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState

/** 标题编辑确认动作。 */
internal class UpdateTitleAction(
    private val viewModel: RecordingDetailViewModel,
    private val editingTitle: MutableState<String>,
    private val showTitleEditDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The draft is read at click time, so the latest typed text is used.
        viewModel.updateTitle(editingTitle.value)
        showTitleEditDialog.value = false
    }
}
