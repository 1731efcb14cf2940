/*
 * A callable that forwards to the view model to hide the delete dialog.
 */
package com.telvovex.app.presentation.screens.detail

internal class HideDeleteDialogAction(
    private val viewModel: RecordingDetailViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.hideDeleteDialog()
    }
}
