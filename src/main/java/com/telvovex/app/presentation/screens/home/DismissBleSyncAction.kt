/*
 * Turns the view model's BLE sync dismissal into a plain callback.
 */
package com.telvovex.app.presentation.screens.home

internal class DismissBleSyncAction(
    private val viewModel: HomeViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissBleSyncState()
    }
}
