/*
 * Calls dismissOtaSuccess on the view model first, then the supplied back callback, on every
 * invocation.
 */
package com.telvovex.app.presentation.screens.settings

internal class DismissSuccessAndBackAction(
    private val viewModel: SettingsViewModel,
    private val onBackClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissOtaSuccess()
        onBackClick()
    }
}
