package com.telvovex.app.presentation.screens.settings

/**
 * Binds cancelOtaUpgrade to a no-argument callback.
 */
private class CancelOtaUpgradeAction(
    private val viewModel: SettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelOtaUpgrade()
    }
}
