/*
 * Passes each summary content string unchanged to the view model's updateSummary.
 */
package com.telvovex.app.presentation.screens.detail

internal class SummaryUpdater(
    private val viewModel: RecordingDetailViewModel
) : (String) -> Unit {

    override fun invoke(content: String) {
        viewModel.updateSummary(content)
    }
}
