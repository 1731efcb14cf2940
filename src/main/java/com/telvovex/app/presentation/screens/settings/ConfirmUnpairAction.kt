/*
 * Turns the view model's unpair confirmation into a no-argument callback that holds only the view
 * model.
 */
package com.telvovex.app.presentation.screens.settings

import kotlin.Unit

/**
 * SettingsScreen.kt 中解除绑定确认回调。
 */
internal class ConfirmUnpairAction(
    private val viewModel: SettingsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.confirmUnpair()
    }
}
