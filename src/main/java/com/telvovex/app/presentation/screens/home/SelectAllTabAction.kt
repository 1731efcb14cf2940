/*
 * A callback that switches the view model to the ALL recording tab.
 */
package com.telvovex.app.presentation.screens.home

internal class SelectAllTabAction(
    private val viewModel: HomeViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.selectTab(RecordingTab.ALL)
    }
}
