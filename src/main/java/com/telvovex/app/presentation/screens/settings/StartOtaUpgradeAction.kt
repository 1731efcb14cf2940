/*
 * Exposes startOtaUpgrade as a no-argument callback, one call per invoke.
 */
package com.telvovex.app.presentation.screens.settings

internal class StartOtaUpgradeAction(
    private val viewModel: SettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.startOtaUpgrade()
    }
}
