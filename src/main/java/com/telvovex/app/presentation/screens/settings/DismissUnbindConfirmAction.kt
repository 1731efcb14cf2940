/*
 * Wraps the view model's dismissal of the unbind confirmation as a no-argument callback object.
 */
package com.telvovex.app.presentation.screens.settings

import kotlin.Unit

/**
 * SettingsScreen.kt 中关闭解除绑定确认回调。
 */
internal class DismissUnbindConfirmAction(
    private val viewModel: SettingsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.dismissUnbindConfirm()
    }
}
