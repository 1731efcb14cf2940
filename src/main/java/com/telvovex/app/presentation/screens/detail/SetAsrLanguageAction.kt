/*
 * Forwards the chosen ASR language id unchanged to the view model's setAsrLanguage.
 */
package com.telvovex.app.presentation.screens.detail

/** ASR 语言选择动作。 */
internal class SetAsrLanguageAction(
    private val viewModel: RecordingDetailViewModel
) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.setAsrLanguage(id)
    }
}
