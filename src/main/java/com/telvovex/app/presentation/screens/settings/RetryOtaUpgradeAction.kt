/*
 * Retries by calling dismissOtaError and then startOtaUpgrade on the view model, in that order.
 */
package com.telvovex.app.presentation.screens.settings

internal class RetryOtaUpgradeAction(
    private val viewModel: SettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissOtaError()
        viewModel.startOtaUpgrade()
    }
}
