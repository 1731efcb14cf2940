/*
 * Wraps the view model's unpair request as a plain no-argument callback.
 */
package com.telvovex.app.presentation.screens.settings

internal class UnpairAction(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.requestUnpair()
}
