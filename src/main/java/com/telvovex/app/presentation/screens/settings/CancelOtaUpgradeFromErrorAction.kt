/*
 * Exposes the view model's cancelOtaUpgrade as a no-argument callback, one call per invoke.
 */
package com.telvovex.app.presentation.screens.settings

private class CancelOtaUpgradeFromErrorAction(
    private val viewModel: SettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelOtaUpgrade()
    }
}
