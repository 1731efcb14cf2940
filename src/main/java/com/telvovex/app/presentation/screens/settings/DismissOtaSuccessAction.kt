/*
 * Wraps the view model's dismissal of the OTA success prompt as a no-argument callback object.
 */
package com.telvovex.app.presentation.screens.settings

import kotlin.Unit

/**
 * SettingsScreen.kt 中关闭 OTA 成功提示回调。
 */
internal class DismissOtaSuccessAction(
    private val viewModel: SettingsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.dismissOtaSuccess()
    }
}
