/*
 * Delete-confirm action: has the view model delete the recording, handing it a lambda to run
 * afterwards.
 */
package com.telvovex.app.presentation.screens.detail

/** 删除确认动作。 */
internal class DeleteRecordingAction(
    private val viewModel: RecordingDetailViewModel,
    private val onBackClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteRecording {
            // The dialog is hidden before onBackClick leaves the screen.
            viewModel.hideDeleteDialog()
            onBackClick()
        }
    }
}
