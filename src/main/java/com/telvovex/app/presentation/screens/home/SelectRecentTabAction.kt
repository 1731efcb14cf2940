/*
 * A callback that switches the view model to the RECENT recording tab.
 */
package com.telvovex.app.presentation.screens.home

internal class SelectRecentTabAction(
    private val viewModel: HomeViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.selectTab(RecordingTab.RECENT)
    }
}
