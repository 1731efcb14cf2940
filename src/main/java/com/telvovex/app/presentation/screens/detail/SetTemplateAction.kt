/*
 * Forwards the chosen template's id and name together to the view model's setTemplate.
 */
package com.telvovex.app.presentation.screens.detail

/** 转写模板选择动作。 */
private class SetTemplateAction(
    private val viewModel: RecordingDetailViewModel
) : (String, String) -> Unit {
    override fun invoke(id: String, name: String) {
        viewModel.setTemplate(id, name)
    }
}
