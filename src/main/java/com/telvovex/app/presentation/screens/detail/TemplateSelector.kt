/*
 * Forwards a template id and name pair to the view model's setTemplate.
 */
package com.telvovex.app.presentation.screens.detail

internal class TemplateSelector(
    private val viewModel: RecordingDetailViewModel
) : (String, String) -> Unit {

    override fun invoke(id: String, name: String) {
        viewModel.setTemplate(id, name)
    }
}
