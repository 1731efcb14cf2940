/*
 * Calls dismissOtaError on the view model first, then the supplied back callback, in that order.
 */
package com.telvovex.app.presentation.screens.settings

internal class DismissErrorAndBackAction(
    private val viewModel: SettingsViewModel,
    private val onBackClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissOtaError()
        onBackClick()
    }
}
