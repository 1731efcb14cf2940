/*
 * Adapts SettingsViewModel.setAsrModel into a one-argument function object that takes the model
 * code.
 */
package com.telvovex.app.presentation.screens.settings

class AsrModelChange(private val viewModel: SettingsViewModel) : Function1<String, Unit> {

    override fun invoke(code: String) {
        viewModel.setAsrModel(code)
    }
}
