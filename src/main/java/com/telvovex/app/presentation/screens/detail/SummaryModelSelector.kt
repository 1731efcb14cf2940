/*
 * Forwards each chosen summary model id string to the view model's setSummaryModel.
 */
package com.telvovex.app.presentation.screens.detail

internal class SummaryModelSelector(
    private val viewModel: RecordingDetailViewModel
) : (String) -> Unit {

    override fun invoke(id: String) {
        viewModel.setSummaryModel(id)
    }
}
