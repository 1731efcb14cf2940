/*
 * Adapts the view model's clear-saved-OTA-and-restart call into a no-argument callback the
 * settings screen can pass around.
 */
package com.telvovex.app.presentation.screens.settings

import kotlin.Unit

/**
 * SettingsScreen.kt 中清除已保存的 OTA 并重启回调。
 */
internal class ClearSavedOtaAction(
    private val viewModel: SettingsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.clearSavedOtaAndRestart()
    }
}
