/*
 * Forwards the chosen ASR model id unchanged to the view model's setAsrModel.
 */
package com.telvovex.app.presentation.screens.detail

/** ASR 模型选择动作。 */
internal class SetAsrModelAction(
    private val viewModel: RecordingDetailViewModel
) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.setAsrModel(id)
    }
}
