/*
 * Wraps the settings view model's manual OTA update check as a no-argument callback object.
 */
package com.telvovex.app.presentation.screens.settings

import kotlin.Unit

/**
 * SettingsScreen.kt 中手动检查 OTA 更新回调。
 */
internal class CheckOtaManualAction(
    private val viewModel: SettingsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.checkOtaManual()
    }
}
