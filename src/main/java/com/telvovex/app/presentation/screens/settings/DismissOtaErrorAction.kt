/*
 * Wraps the view model's dismissal of the OTA error prompt as a no-argument callback object.
 */
package com.telvovex.app.presentation.screens.settings

import kotlin.Unit

/**
 * SettingsScreen.kt 中关闭 OTA 错误提示回调。
 */
internal class DismissOtaErrorAction(
    private val viewModel: SettingsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.dismissOtaError()
    }
}
