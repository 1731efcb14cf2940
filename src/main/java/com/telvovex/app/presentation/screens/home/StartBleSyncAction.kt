/*
 * A callback that asks the view model to begin a BLE sync.
 */
package com.telvovex.app.presentation.screens.home

internal class StartBleSyncAction(
    private val viewModel: HomeViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.startBleSync()
    }
}
