package com.telvovex.app.presentation.screens.detail

/**
 * Adapts hideDeleteDialog to a plain () -> Unit callback.
 */
private class HideDeleteDialogAction(
    private val viewModel: RecordingDetailViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.hideDeleteDialog()
    }
}
