/*
 * A callback that switches the view model to the TRANSCRIBED recording tab.
 */
package com.telvovex.app.presentation.screens.home

internal class SelectTranscribedTabAction(
    private val viewModel: HomeViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.selectTab(RecordingTab.TRANSCRIBED)
    }
}
