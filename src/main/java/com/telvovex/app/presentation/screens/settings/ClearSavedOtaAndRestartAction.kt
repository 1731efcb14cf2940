/*
 * Exposes clearSavedOtaAndRestart as a no-argument callback; each invoke forwards one call to it.
 */
package com.telvovex.app.presentation.screens.settings

internal class ClearSavedOtaAndRestartAction(
    private val viewModel: SettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearSavedOtaAndRestart()
    }
}
