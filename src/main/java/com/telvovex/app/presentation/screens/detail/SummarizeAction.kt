/*
 * A no-argument callback that calls the view model's summarize each time.
 */
package com.telvovex.app.presentation.screens.detail

internal class SummarizeAction(
    private val viewModel: RecordingDetailViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.summarize()
    }
}
